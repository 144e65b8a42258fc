package app.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the log lines for the cloud upload while cloud sync is on. writeTo hands the lines
 * collected so far over, zipped, and starts a new collection.
 */
public class CacheLog {
	private File logFile;
	private File zipFile;
	private File tmpFile;
	private volatile boolean enabled = false;

	public void init(Context context, String log, String zip, String tmp) {
		File dir = context.getFilesDir();
		logFile = new File(dir, log);
		zipFile = new File(dir, zip);
		tmpFile = new File(dir, tmp);
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * Appends the text as it comes (log lines end with CRLF); nothing is kept while disabled.
	 */
	public synchronized void log(String text) {
		if (!enabled || logFile == null || text == null || text.isEmpty()) return;
		FileWriter writer = null;
		try {
			writer = new FileWriter(logFile, true);
			writer.write(text);
			if (!text.endsWith("\n")) writer.write("\r\n");
		} catch (IOException e) {
			// the cache is best effort: a line that cannot be written is dropped
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Moves the collected lines aside, zips them into the zip file and copies that to output.
	 * The collected lines are cleared; with nothing collected the zip holds an empty log.
	 */
	public void writeTo(File output) throws IOException {
		synchronized (this) {
			if (tmpFile.exists()) tmpFile.delete();
			if (logFile.exists()) {
				if (!logFile.renameTo(tmpFile)) throw new IOException("CacheLog: cannot move " + logFile);
			} else {
				new FileOutputStream(tmpFile).close();
			}
		}
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				zip.putNextEntry(new ZipEntry(logFile.getName()));
				copy(new FileInputStream(tmpFile), zip);
				zip.closeEntry();
			} finally {
				zip.close();
			}
			OutputStream out = new FileOutputStream(output);
			try {
				copy(new FileInputStream(zipFile), out);
			} finally {
				out.close();
			}
		} finally {
			tmpFile.delete();
			zipFile.delete();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
