package app.rules;

import java.util.Date;

/** The outcome of a rule or time check, filled in by the method that is handed it. */
public class CheckResult
{
    public Date date;
    public Date until = Utils.minDate;
    public int value;
    /** Set while a non-stop session blocks: a break is running. */
    public boolean nonStop;
    public boolean saveResult = true;
    public String reason, name, realName, description, details;

    public CheckResult() {
    }

    public CheckResult(String text) {
        reason = name = realName = description = details = text;
    }

    public CheckResult(Date date) {
        this.date = date;
    }
}
