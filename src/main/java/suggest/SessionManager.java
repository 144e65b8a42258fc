package suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.core.MainApp;

/**
 * Reads the event log: the lines dated at or after a given time, and their parsed entries,
 * newest first.
 */
public class SessionManager
{
  protected MainApp host;

  private final List<String> lines = new ArrayList<String>();
  private final List<EventLogEntry> events = new ArrayList<EventLogEntry>();

  public void load(Date from)
  {
    lines.clear();
    events.clear();
    for (String line: host.getFileLogger().readLines())
    {
      EventLogEntry entry = EventLogEntry.parse(line);
      if (entry == null || entry.getDate().before(from))
        continue;
      lines.add(line);
      events.add(entry);
    }
    Collections.reverse(events);
  }

  // The raw lines loaded, in file order.
  public Iterable<String> getLines() { return lines; }

  public List<EventLogEntry> getEvents() { return events; }

  // host
  public void setHost(MainApp app) { host = app; }
}
