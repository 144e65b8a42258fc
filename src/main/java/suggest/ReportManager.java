package suggest;

import java.util.ArrayList;
import java.util.List;

import app.core.MainApp;
import app.rules.Rule;
import app.rules.TimeLimit;

/**
 * The seven weekday rows (Sunday first) of one group's day limits, read from the group's
 * TimeLimit and written back to it.
 */
public class ReportManager
{
  protected MainApp host;

  private String groupSection = "";

  private final List<Record> records = new ArrayList<Record>();

  // Chooses the group (its section name) whose day limits are served.
  public void setGroup(String sectionName)
  {
    groupSection = (sectionName == null ? "" : sectionName);
    records.clear();
  }

  private TimeLimit findTimeLimit()
  {
    Rule rule = host.profile.findRule(groupSection);
    return (rule == null ? null : rule.timeLimit);
  }

  // Reloads the rows from the group's current limits; empty when the group is not found.
  public List<Record> getRecords()
  {
    records.clear();
    TimeLimit limit = findTimeLimit();
    if (limit != null)
    {
      for (int d = 0; d < 7; d++)
        records.add(new Record(d, limit.schedules[d], limit.dailyMaxByDay[d]));
    }
    return records;
  }

  // Copies edited rows back into the group's limits; true if any value changed.
  public boolean applyChanges()
  {
    TimeLimit limit = findTimeLimit();
    if (limit == null)
      return false;
    boolean changed = false;
    for (Record r: records)
    {
      int d = r.dayOfWeek;
      String hours = (r.hoursText == null ? "" : r.hoursText);
      if (!hours.equals(limit.schedules[d]))
      {
        limit.schedules[d] = hours;
        changed = true;
      }
      if (r.limitMinutes != limit.dailyMaxByDay[d])
      {
        limit.dailyMaxByDay[d] = r.limitMinutes;
        changed = true;
      }
    }
    return changed;
  }

  // host
  public void setHost(MainApp app) { host = app; }
}
