/*
 * Appends tab-separated event records to a file in the app's private files directory, and can
 * read, prune or delete that file. The logEvent overloads pass down to logEventWithAll, which
 * builds the fields in buildEntry, drops a record that repeats the previous event type and text
 * within three seconds, then adds a timestamp and appends the line with CRLF. init must run first,
 * because filePath is set only there. I/O failures are not thrown: the message builds up in
 * lastError and is written ahead of the next write that succeeds.
 */
package app.rules;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileLogger
{

	private Context context;
	private String filePath;
	private String lastError = "";
	/**
	 * Set a minute before construction so the three-second window in isDuplicate cannot match at
	 * startup.
	 */
	private volatile Date lastTime = new Date(new Date().getTime() - 60000);
	private volatile String lastText = "";
	private volatile EventType lastEvent = EventType.Unknown;
	/**
	 * Static, so it holds the last text written by any instance, not just this one.
	 */
	private static String lastLogged = "";

	/**
	 * The timestamp is the first tab field, and removeOlderThan depends on that when it parses
	 * props[0].
	 */
	public static String formatLine(Date time, String value)
	{
		return Utils.getDateTimeFormat().format(time) + "\t" + value;
	}

	/**
	 * Builds eight tab-separated fields: device label, program label, the event type's ordinal,
	 * its label, URL, title, notes, and the parameters' toString. Null strings become empty.
	 */
	private static String buildEntry(String deviceLabel,
			final String programLabel, EventType eventType, String url,
			String urlTitle, String urlNotes, Object urlParameters)
	{
		// For non-URL events, CRLF pairs and backslashes in the three text fields become spaces so
		// the record stays on one line; URL and URLStop events keep them.
		if ((eventType != EventType.URL) && (eventType != EventType.URLStop))
		{
			if (!Utils.isEmpty(url))
				url = url.replace("\r\n", " ").replace('\\', ' ');
			if (!Utils.isEmpty(urlTitle))
				urlTitle = urlTitle.replace("\r\n", " ").replace('\\', ' ');
			if (!Utils.isEmpty(urlNotes))
				urlNotes = urlNotes.replace("\r\n", " ").replace('\\', ' ');
		}

		String urlParametersString = ((urlParameters != null) ? urlParameters
				.toString() : "");
		return String.format(
				"%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
				deviceLabel,
				programLabel,
				eventType.ordinal(),
				EventLabels.getLabel(eventType),
				Utils.nullToEmpty(url),
				Utils.nullToEmpty(urlTitle),
				Utils.nullToEmpty(urlNotes),
				urlParametersString);
	}

	public static String formatEntry(final String programLabel,
			EventType eventType, String url, String urlTitle, String urlNotes,
			Object urlParameters)
	{
		return buildEntry(AppHelper.deviceLabel, programLabel,
				eventType, url, urlTitle, urlNotes, urlParameters);
	}

	/**
	 * Returns true when the type and text equal the previous accepted call's and secondsBetween
	 * reports under 3; otherwise this call becomes the new reference. A dropped call does not move
	 * lastTime, so with repeats every 2 seconds (0, 2, 4, 6) the calls at 0 and 4 are kept.
	 */
	private boolean isDuplicate(Date time, String text, EventType eventType)
	{
		if ((eventType == lastEvent) && (text.equals(lastText))
				&& (Utils.secondsBetween(time, lastTime) < 3))
		{
			return true; // same text in the last 3 seconds
		} else
		{
			lastEvent = eventType;
			lastTime = time;
			lastText = text;
		}
		return false;
	}

	/**
	 * String.split drops trailing empty fields, so a record whose last values are empty yields
	 * fewer than the full number of fields.
	 */
	public static String[] splitLine(String text)
	{
		return text.split("\t");
	}

	private void logIfNew(Boolean addLog, String text, EventType eventType)
	{
		// Read once so the duplicate check and the written timestamp use the same instant.
		Date time = new Date();
		if (isDuplicate(time, text, eventType))
			return;
		writeEntry(addLog, time, text, eventType);
	}

	private void logEntry(Boolean addLog, final String programLabel,
			EventType eventType, String url, String urlTitle, String urlNotes,
			Object urlParameters)
	{
		String text = formatEntry(programLabel, eventType, url, urlTitle,
				urlNotes, urlParameters);
		logIfNew(addLog, text, eventType);
	}

	/**
	 * Empty text is skipped, and nothing is written when addLog is false; otherwise appendEntry
	 * adds the timestamp.
	 */
	private void writeEntry(Boolean addLog, Date time, String text,
			EventType eventType)
	{
		if (Utils.isEmpty(text))
			return;
		if (addLog)
		{
			// Set before the write, so it changes even if the write to the file then fails.
			lastLogged = text;
			// Only if changed:
			appendEntry(time, text);
			if ((eventType != EventType.ProgramTerminate) && (eventType != EventType.URLStop))
			{
			}
		}
	}

	private void appendLine(String line)
	{
		appendToFile(line);
	}

	private void appendToFile(String line)
	{
		// Every appended line ends in CRLF; writeLines adds the same terminator.
		writeText(filePath, line + "\r\n");
	}

	public void deleteFile()
	{
		// The result of delete is ignored, so a missing or locked file goes unreported.
		new File(filePath).delete();
	}

	/**
	 * Keeps only lines whose first tab field parses to a time strictly after cutoff. The whole
	 * file is read into memory first, because the FileWriter below opens without append and
	 * truncates it. The method locks the instance, the same lock writeText and writeLines take, so
	 * appends cannot interleave with the rewrite.
	 */
	public synchronized void removeOlderThan(Date cutoff)
	{
		List<String> lines = readLines();
		BufferedWriter stream = null;
		try
		{
			stream = new BufferedWriter(new FileWriter(filePath));
			for (String line : lines)
			{
				if (Utils.isEmpty(line))
					continue;
				String[] props = splitLine(line);
				boolean matches = false;
				try
				{
					// A ParseException leaves matches false, so that line is dropped.
					matches = Utils.parseDateTime(props[0])
							.after(cutoff);
				} catch (ParseException e)
				{
				}
				if (matches)
				{
					stream.write(line + "\r\n");
					stream.flush();
				}
			}
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				if (stream != null)
					stream.close();
			} catch (IOException e)
			{
			}
		}
	}

	public String getFilePath()
	{
		return this.filePath;
	}

	/**
	 * Returns the lines without terminators. If the file is missing or a read fails, it returns
	 * whatever was read before the failure, possibly an empty list.
	 */
	public List<String> readLines()
	{
		FileReader reader = null;
		List<String> lines = new ArrayList<String>();
		try
		{
			reader = new FileReader(this.filePath);
			BufferedReader in = new BufferedReader(reader);
			String line;
			while ((line = in.readLine()) != null)
			{
				lines.add(line);
			}
		} catch (IOException e1)
		{
		} finally
		{
			try
			{
				if (reader != null)
					reader.close();
			} catch (IOException e)
			{
			}
		}
		return lines;
	}

	public void init(Context context, String fileName)
	{
		this.context = context;
		// The path is under Context.getFilesDir(); every read, write and delete uses it.
		filePath = new File(this.context.getFilesDir(), fileName).toString();
	}

	/**
	 * Opens the file in append mode on each call. Any pending lastError is written before the text
	 * and is cleared only after the whole write succeeds. On failure the new message is added to
	 * lastError, so it keeps growing until a write works.
	 */
	protected synchronized void writeText(String toPath, String text)
	{
		if (Utils.isEmpty(toPath))
			return;
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(toPath, true);
			if (!Utils.isEmpty(lastError)) // logging error in file
			{
				fw.write(lastError + "\r\n");
			}
			fw.write(text);
			fw.flush();
			lastError = "";
		} catch (IOException e)
		{
			lastError += " MLog.toLog() mLastErrorMessage:" + e.getMessage() + " " + new Date().toString();
		} finally
		{
			if (fw != null)
			{
				try
				{
					fw.close();
				} catch (IOException e)
				{
					lastError += " MLog.toLog() mLastErrorMessage2:" + e.getMessage() + " " + new Date().toString();
				}
			}
		}
	}

	/**
	 * Works like writeText, but writes the whole list in one open. Null or empty entries are
	 * skipped, CRLF is added only where a line lacks it, and no timestamps are added.
	 */
	protected synchronized void writeLines(String toPath, List<String> lines)
	{
		if (Utils.isEmpty(toPath))
			return;
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(toPath, true); // for all lines
			if (!Utils.isEmpty(lastError))
			{
				fw.write(lastError + "\r\n");
			}
			for (String line : lines)
			{
				if ((line == null) || (line.isEmpty()))
					continue;
				fw.write(line);
				if (!line.endsWith("\r\n"))
					fw.write("\r\n");
			}
			fw.flush();
			lastError = "";
		} catch (IOException e)
		{
			lastError += " MLog.toLog(list) mLastErrorMessage:" + e.getMessage() + " " + new Date().toString();
		} finally
		{
			if (fw != null)
			{
				try
				{
					fw.close();
				} catch (IOException e)
				{
					lastError += " MLog.toLog(list) mLastErrorMessage2:" + e.getMessage() + " " + new Date().toString();
				}
			}
		}
	}

	/**
	 * Each overload passes null for the next field and ends in logEventWithAll, which always logs
	 * with addLog true.
	 */
	public void logEvent(final String programLabel,
			EventType eventType)
	{
		logEventWithData(programLabel, eventType, null);
	}

	public void logEventWithData(final String programLabel,
			EventType eventType, String url)
	{
		logEventWithExtra(programLabel, eventType, url, null);
	}

	public void logEventWithExtra(final String programLabel,
			EventType eventType, String url, String urlTitle)
	{
		logEventWithDetails(programLabel, eventType, url, urlTitle, null);
	}

	public void logEventWithDetails(final String programLabel,
			EventType eventType, String url, String urlTitle, String urlNotes)
	{
		logEventWithAll(programLabel, eventType, url, urlTitle, urlNotes, null);
	}

	public void logEventWithAll(final String programLabel,
			EventType eventType, String url, String urlTitle, String urlNotes,
			Object urlParameters)
	{
		logEntry(true, programLabel, eventType, url, urlTitle, urlNotes,
				urlParameters);
	}

	/**
	 * Writes lines as given, with no timestamp and no duplicate check.
	 */
	public void appendLines(List<String> lines)
	{
		writeLines(filePath, lines);
	}

	/**
	 * Skips the duplicate check; the stored line is the formatted time, a tab, then the text.
	 */
	public void appendEntry(Date time, String text)
	{
		appendLine(formatLine(time, text));
	}

}
