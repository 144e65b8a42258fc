/*
 * Turns a per-hour limit text into times on the Utils.minDate day. In that text "(h)" marks hour h
 * as limited, and "(h)=NN" narrows it to a minute-window code. parseHourLimit extracts the code
 * and fillMinuteWindow maps it to a first and last minute. The three scanning methods walk the
 * hours from the reference hour on: sumAllowedTime totals the window minutes still ahead,
 * findBlockStart finds where the next window begins, and findLastAllowedTime follows consecutive
 * covering windows to their end. Only the hour and minute of the reference time are used.
 */
package app.rules;

import java.util.Date;

public class TimeWindowCalc
{
    /**
     * Codes split the hour into inclusive ranges: 1 is the whole hour, 2 and 4 the halves, 3 the
     * middle half, 5 to 8 single quarters, 9 the first three quarters and 10 the last three. Any
     * other code gives the one-minute window at minute 0. The incoming dates are overwritten, not
     * read.
     */
    public static void fillMinuteWindow(int hour, int windowCode, CheckResult fromResult, CheckResult toResult)
    {
        int fromMinute;
        int toMinute;

        switch (windowCode)
        {
        case 1:
            fromMinute = 0;
            toMinute = 59;
            break;

        case 2:
            fromMinute = 0;
            toMinute = 29;
            break;

        case 3:
            fromMinute = 15;
            toMinute = 44;
            break;

        case 4:
            fromMinute = 30;
            toMinute = 59;
            break;

        case 5:
            fromMinute = 0;
            toMinute = 14;
            break;

        case 6:
            fromMinute = 15;
            toMinute = 29;
            break;

        case 7:
            fromMinute = 30;
            toMinute = 44;
            break;

        case 8:
            fromMinute = 45;
            toMinute = 59;
            break;

        case 9:
            fromMinute = 0;
            toMinute = 44;
            break;

        case 10:
            fromMinute = 15;
            toMinute = 59;
            break;

        default:
            fromMinute = 0;
            toMinute = 0;
            break;
        }
        Date minDate = Utils.minDate;
        // Building on minDate means only the time of day matters when windows are compared.
        fromResult.date = Utils.withTime(minDate, hour, fromMinute, 0);
        toResult.date = Utils.withTime(minDate, hour, toMinute, 0);
    }

    /**
     * Returns 0 when "(h)" is absent and 1, the whole hour, when it appears without "=". Otherwise
     * the two characters after "(h)=" are parsed, so "(9)=02" gives 2. The parentheses keep hour 1
     * from matching "(11)".
     */
    public static int parseHourLimit(String limitText, int hour)
    {
        String nextHourCode = "(" + hour + ")";
        int hourIndex = limitText.indexOf(nextHourCode);
        if (hourIndex < 0) return 0;
        hourIndex = limitText.indexOf(nextHourCode + "=");
        if (hourIndex < 0) return 1;

        int windowCode;
        try
        {
            String sLimited = limitText.substring(hourIndex + 1 + nextHourCode.length(), hourIndex + nextHourCode.length() + 1 + 2);
            windowCode = Integer.parseInt(sLimited);
        }
        catch (Exception e)
        {
            // Too little text or a non-numeric pair, such as "5," after a single-digit code, falls
            // back to the whole hour.
            windowCode = 1;
        }

        return windowCode;
    }

    /**
     * Sums, as an offset from minDate, the windows from the reference hour on. A window containing
     * the reference minute contributes from that minute to its end, and later windows their full
     * length. Each window adds one extra minute so both ends count. Example: reference 10:20 with
     * "(10)=02(11)" gives 9+1 plus 59+1, which is 70 minutes past minDate.
     */
    public static Date sumAllowedTime(String limitText, Date referenceTime)
    {
        Date minDate = Utils.minDate;
        int fromHour = referenceTime.getHours();
        int fromMin = referenceTime.getMinutes();
        Date referenceTimeShort = new Date(minDate.getTime() + fromHour * 60 * 60 * 1000 + fromMin * 60 * 1000);

        Date curFrom = minDate;
        Date curTo = minDate;
        Date result = minDate;

        for (int hour = 0; hour < 24; hour++)
        {
            if (hour < fromHour) continue;
            int windowCode = parseHourLimit(limitText, hour);
            if (windowCode > 0)
            {
                CheckResult fromResult = new CheckResult(curFrom);
                CheckResult toResult = new CheckResult(curTo);

                fillMinuteWindow(hour, windowCode, fromResult, toResult);
                curFrom = fromResult.date;
                curTo = toResult.date;

                // Only a quarter or half window in the reference hour can end before the
                // reference, such as code 5 when the reference is 10:20.
                if (curFrom.before(referenceTimeShort) && curTo.before(referenceTimeShort)) continue;
                // sum up the limited time of every remaining window
                if (Utils.getMinutesOfDay(curFrom) <= Utils.getMinutesOfDay(referenceTimeShort) && Utils.getMinutesOfDay(referenceTimeShort) <= Utils.getMinutesOfDay(curTo))
                {
                    long diffTime = curTo.getTime() - referenceTimeShort.getTime();
                    result = new Date(result.getTime() + diffTime + 60 * 1000);
                }
                else
                {
                    long len = curTo.getTime() - curFrom.getTime();
                    result = new Date(result.getTime() + len + 60 * 1000);
                }
            }
        }
        return result;
    }

    /**
     * Returns the reference time itself when it lies inside a window, the reference date at the
     * start of the next later window, or minDate when no window lies ahead today. Example:
     * reference 10:20 with "(10)=08" returns 10:45 on the reference date.
     */
    public static Date findBlockStart(String limitText, Date referenceTime)
    {
        Date minDate = Utils.minDate;
        int fromHour = referenceTime.getHours();
        int fromMin = referenceTime.getMinutes();

        Date referenceTimeShort = new Date(minDate.getTime() + fromHour * 60 * 60 * 1000 + fromMin * 60 * 1000);

        Date curFrom = Utils.minDate;
        Date curTo = Utils.minDate;
        for (int hour = 0; hour < 24; hour++)
        {
            if (hour < fromHour) continue;
            int windowCode = parseHourLimit(limitText, hour);
            if (windowCode > 0)
            {
                CheckResult fromResult = new CheckResult(curFrom);
                CheckResult toResult = new CheckResult(curTo);
                fillMinuteWindow(hour, windowCode, fromResult, toResult);
                curFrom = fromResult.date;
                curTo = toResult.date;

                if (curFrom.before(referenceTimeShort) && curTo.before(referenceTimeShort)) continue;
                // Both window ends are inclusive here.
                if (!curFrom.after(referenceTimeShort) && !curTo.before(referenceTimeShort)) return referenceTime;
                if (curFrom.after(referenceTimeShort)) return Utils.withTime(referenceTime, curFrom.getHours(), curFrom.getMinutes(), 0);
            }
        }
        return minDate;
    }

    /**
     * From the reference hour it keeps following windows while the moving reference minute lies
     * inside the current one. Example: reference 10:20 with "(10)(11)=02" passes hour 10, then
     * 11:01 inside 11:00 to 11:30, and stops at hour 12, returning 11:30. If the first window does
     * not contain the reference, minDate is returned.
     */
    public static Date findLastAllowedTime(String limitText, Date referenceTime)
    {
        Date minDate = Utils.minDate;
        int fromHour = referenceTime.getHours();
        int fromMin = referenceTime.getMinutes();

        referenceTime = Utils.withTime(minDate, fromHour, fromMin, 0);

        Date curFrom = minDate;
        Date curTo = minDate;
        int curHour = fromHour;
        Date lastAllowedTime = minDate;
        Date endDateShort = new Date(minDate.getTime() + 24 * 60 * 60 * 1000 - 60 * 1000);
        while (true)
        {
            int windowCode = parseHourLimit(limitText, curHour);
            // Hour 24 never appears as "(24)" in the text, so the loop ends at the latest after
            // hour 23.
            if (!(windowCode > 0)) break;

            CheckResult fromResult = new CheckResult(curFrom);
            CheckResult toResult = new CheckResult(curTo);
            fillMinuteWindow(curHour, windowCode, fromResult, toResult);
            curFrom = fromResult.date;
            curTo = toResult.date;

            // Extending the window by a minute lets the next hour's window start inside it. This
            // applies only before hour 23 and only when the original reference minute is below 59.
            if (curHour < 23 && fromMin < 59)
                curTo = Utils.addMinutes(curTo, 1);

            if (Utils.getMinutesOfDay(curFrom) <= Utils.getMinutesOfDay(referenceTime) && Utils.getMinutesOfDay(referenceTime) <= Utils.getMinutesOfDay(curTo))
            {
                // At 23:59 no minute is added, so the result stays within the day.
                if (curTo.before(endDateShort))
                    lastAllowedTime = Utils.addMinutes(curTo, 1);
                else
                    lastAllowedTime = curTo;
                curHour++;
                referenceTime = Utils.addMinutes(curTo, 1);
            } else break;
        }
        // Undoes the one-minute step so the result is the last minute covered; minDate, meaning no
        // cover, stays as is.
        if (lastAllowedTime.after(Utils.minDate))
            lastAllowedTime = Utils.addMinutes(lastAllowedTime, -1);
        return lastAllowedTime;
    }
}
