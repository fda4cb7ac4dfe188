/*
 * Base for logs. It holds the level mask and the enabled flag, turns level names or numbers into a
 * mask, and names single levels for output. log is abstract, so subclasses must check both the
 * flag and the mask themselves.
 */
package com.soldetix.ice.util.log;

/**
 * A log. Levels are bit flags: 1 error, 2 warning, 4 notice, 8 debug. A message is written when
 * its level is in the logging level mask.
 */
public abstract class ICELog {

	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int NOTICE = 4;
	public static final int DEBUG = 8;

	/** The default format: {0} date, {1} level, {2} source, {3} message. */
	public static final String DEFAULT_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";

	/**
	 * The default mask is 7: errors, warnings and notices are written, debug messages are not.
	 */
	private int loggingLevel = ERROR | WARNING | NOTICE;
	private boolean enabled = true;

	public abstract void log(int level, Object source, String message);

	public void log(int level, String message) {
		// Passes a null source, which ICETextLog writes as an empty string.
		log(level, null, message);
	}

	public abstract void setLogFileName(String fileName, boolean append);

	/** The file name as it was set, variables unresolved. */
	public abstract String getLogFileName();

	public abstract void setLogFileSize(long size);

	public abstract void setMaxBackupIndex(int index);

	public abstract void setLoggingFormat(String format);

	/** The date pattern of date-named log files, or null when files roll by size. */
	public String getPattern() {
		return null;
	}

	public abstract void stopLogging();

	public String newLine() {
		return System.lineSeparator();
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}

	/**
	 * A level name (ERROR, WARNING, NOTICE, DEBUG: that level and all the more severe ones, or
	 * NONE) or a number, the mask itself.
	 */
	public void setLoggingLevel(String level) {
		if (level == null) {
			return;
		}
		// Names are matched after trimming and in any case, so " debug " gives mask 15.
		switch (level.trim().toUpperCase()) {
			case "NONE": loggingLevel = 0; break;
			case "ERROR": loggingLevel = ERROR; break;
			case "WARNING": loggingLevel = ERROR | WARNING; break;
			case "NOTICE": loggingLevel = ERROR | WARNING | NOTICE; break;
			case "DEBUG": case "ALL": loggingLevel = ERROR | WARNING | NOTICE | DEBUG; break;
			default:
				try {
					// A number becomes the mask as it is: "9" writes errors and debug messages
					// only. Text that is neither a name nor a number is ignored, and the mask
					// stays as it was.
					loggingLevel = Integer.parseInt(level.trim());
				} catch (NumberFormatException e) {
				}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The name of a level, as written in the log. */
	protected static String levelName(int level) {
		switch (level) {
			case ERROR: return "ERROR";
			case WARNING: return "WARNING";
			case NOTICE: return "NOTICE";
			case DEBUG: return "DEBUG";
			// A value that is not a single flag, such as 3, is written as its number.
			default: return Integer.toString(level);
		}
	}
}
