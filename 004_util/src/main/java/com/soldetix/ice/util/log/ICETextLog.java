/*
 * Writes formatted lines to a file that rolls over by size, or to standard error when no file is
 * set. The synchronized log method filters by mask, formats the line, rolls the file over if
 * needed, opens the writer lazily and flushes after each line. setLogFileName and stopLogging
 * close the writer, and the next log call reopens the file in append mode.
 */
package com.soldetix.ice.util.log;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

/**
 * A text log written to a file (or to standard error when no file is set). The file rolls over
 * when it grows past the file size: name becomes name.1, name.1 becomes name.2, and so on up to
 * the maximum backup index.
 */
public class ICETextLog extends ICELog {

	private String logFileName = null;
	private File logFile = null;
	private long logFileSize = 1024 * 100L;
	private int maxBackupIndex = 10;
	private MessageFormat format = new MessageFormat(DEFAULT_FORMAT);
	private PrintWriter writer = null;

	public synchronized void log(int level, Object source, String message) {
		// The level is tested bitwise: DEBUG (8) against the default mask 7 gives 0, so the
		// message is dropped.
		if (!isEnabled() || (getLoggingLevel() & level) == 0) {
			return;
		}
		String sourceName = source == null ? "" : (source instanceof Class ? ((Class<?>) source).getName()
				: (source instanceof String ? (String) source : source.getClass().getName()));
		Object[] arguments = {new Date(), levelName(level), sourceName, message};
		String line;
		try {
			line = format.format(arguments);
		} catch (IllegalArgumentException e) {
			// A format that fails on these arguments falls back to the default format, for this
			// line only.
			line = MessageFormat.format(DEFAULT_FORMAT, arguments);
		}
		if (logFile == null) {
			System.err.println(line);
			return;
		}
		try {
			// Size is checked before writing, so a file can exceed the limit by one line. With a
			// limit of 102400, a file at 102401 bytes rolls over before the next line.
			if (writer != null && logFile.length() > logFileSize) {
				rollOver();
			}
			if (writer == null) {
				// This also reopens the file after stopLogging or after an earlier failed open.
				open(true);
			}
			writer.println(line);
			writer.flush();
		} catch (IOException e) {
			System.err.println(line);
		}
	}

	private void open(boolean append) throws IOException {
		File parent = logFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, append), StandardCharsets.UTF_8));
	}

	private void rollOver() throws IOException {
		writer.close();
		writer = null;
		String path = logFile.getPath();
		// With maxBackupIndex 3, name.3 is deleted, name.2 becomes name.3, name.1 becomes name.2,
		// and then the current file becomes name.1.
		new File(path + "." + maxBackupIndex).delete();
		for (int i = maxBackupIndex - 1; i >= 1; i--) {
			new File(path + "." + i).renameTo(new File(path + "." + (i + 1)));
		}
		if (maxBackupIndex > 0) {
			logFile.renameTo(new File(path + ".1"));
		}
		// The new file is truncated, not appended. With a backup index of 0 nothing is renamed, so
		// the current file is emptied.
		open(false);
	}

	public synchronized void setLogFileName(String fileName, boolean append) {
		stopLogging();
		this.logFileName = fileName;
		// Variables are resolved only for the File; the raw name is kept for getLogFileName.
		this.logFile = fileName == null ? null : new File(ICEConfiguration.resolveVariables(fileName));
		if (logFile != null) {
			try {
				open(append);
			} catch (IOException e) {
				System.err.println("Cannot open the log file " + logFile + ": " + e.getMessage());
			}
		}
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileSize(long size) {
		this.logFileSize = size;
	}

	public void setMaxBackupIndex(int index) {
		this.maxBackupIndex = index;
	}

	/** The format is parsed once here; one that is not valid gives the default format. */
	public synchronized void setLoggingFormat(String format) {
		if (format != null) {
			try {
				this.format = new MessageFormat(format);
			} catch (IllegalArgumentException e) {
				this.format = new MessageFormat(DEFAULT_FORMAT);
			}
		}
	}

	public synchronized void stopLogging() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
