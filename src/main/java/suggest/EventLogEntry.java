package suggest;

import java.text.ParseException;
import java.util.Date;

import app.rules.EventType;
import app.rules.FileLogger;
import app.rules.Utils;

/**
 * One line of the event log as FileLogger writes it:
 * time, device, user, event ordinal, event label, text (url), info (url title), details (url notes), parameters.
 * A program start or stop is written by the service as (apk entry, app label, package name), a
 * program termination as (package name, app label, reason); the screen saver is logged as a
 * program with its label only.
 */
public class EventLogEntry
{
  private final Date date;
  private final String userName;
  private final EventType type;
  private final String text;
  private final String info;
  private final String details;

  private EventLogEntry(Date date, String userName, EventType type, String text, String info, String details)
  {
    this.date = date;
    this.userName = userName;
    this.type = type;
    this.text = text;
    this.info = info;
    this.details = details;
  }

  // The entry of a log line, or null when the line has no valid time or event column.
  public static EventLogEntry parse(String line)
  {
    if (Utils.isEmpty(line))
      return null;
    String[] columns = FileLogger.splitLine(line);
    if (columns.length < 4)
      return null;
    Date date;
    int ordinal;
    try
    {
      date = Utils.parseDateTime(columns[0].trim());
      ordinal = Integer.parseInt(columns[3].trim());
    } catch (ParseException e)
    {
      return null;
    } catch (NumberFormatException e)
    {
      return null;
    }
    EventType[] types = EventType.values();
    EventType type = (ordinal >= 0 && ordinal < types.length) ? types[ordinal] : EventType.Unknown;
    return new EventLogEntry(date, column(columns, 2), type, column(columns, 5), column(columns, 6), column(columns, 7));
  }

  private static String column(String[] columns, int index)
  {
    return (index < columns.length ? columns[index] : "");
  }

  public Date getDate() { return date; }

  public String getUserName() { return userName; }

  public EventType getType() { return type; }

  public String getText() { return text; }

  public String getInfo() { return info; }

  public String getDetails() { return details; }

  // The package the event is about; "" for events that name no app.
  public String getProcessName()
  {
    if (type == EventType.ProgramStart || type == EventType.ProgramStop)
      return details;
    if (type == EventType.ProgramTerminate)
      return text;
    return "";
  }

  // The app's label (program events).
  public String getLabel() { return info; }

  // A program start or stop that names no app: the screen saver.
  public boolean isSystemEvent()
  {
    return (type == EventType.ProgramStart || type == EventType.ProgramStop) && Utils.isEmpty(details);
  }
}
