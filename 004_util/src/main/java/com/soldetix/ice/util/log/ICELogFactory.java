/*
 * Builds logs by reflection from a class name, or from a named LOGGER element in a configuration
 * file. makeLogByName loads the file, checks that the element exists and instantiates its
 * LOG_CLASS. It then applies level, file size, backup index and format, and sets the file name
 * last. Each absent entry falls back to a default.
 */
package com.soldetix.ice.util.log;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;

/**
 * Creates logs, by class name or from a LOGGER entry of a configuration file:
 * <pre>
 * &lt;LOGGER name="default"&gt;
 *   &lt;LOG_CLASS&gt;com.soldetix.ice.util.log.ICETextLog&lt;/LOG_CLASS&gt;
 *   &lt;LOG_LEVEL&gt;NOTICE&lt;/LOG_LEVEL&gt;
 *   &lt;LOG_FILE_NAME&gt;${MUSE_HOME}/proxy/logs/MuseProxy.log&lt;/LOG_FILE_NAME&gt;
 *   &lt;LOG_FILE_SIZE&gt;102400&lt;/LOG_FILE_SIZE&gt;
 *   &lt;LOG_MAX_BACKUP_INDEX&gt;10&lt;/LOG_MAX_BACKUP_INDEX&gt;
 *   &lt;LOG_FORMAT&gt;{0, date, medium} {0, time, medium}: {1}: {2}: {3}&lt;/LOG_FORMAT&gt;
 * &lt;/LOGGER&gt;
 * </pre>
 */
public class ICELogFactory {

	/** Can't instantiate */
	private ICELogFactory() { }

	public static ICELog makeLog(String className) throws Exception {
		// The class needs an accessible no-argument constructor. A class that is not an ICELog
		// fails the cast with ClassCastException.
		return (ICELog) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The log of the LOGGER element with this name; throws when there is none. */
	public static ICELog makeLogByName(String configurationFile, String name) throws Exception {
		ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
		configuration.load(ICEConfiguration.resolveVariables(configurationFile));
		String logger = "/ICE-CONFIG/LOGGER[@name=\"" + name + "\"]";
		// The element is looked up with a null default, so null here means no LOGGER has this
		// name.
		if (configuration.getRawValueBySelector(logger, null) == null) {
			throw new Exception("No logger named [" + name + "] in " + configurationFile);
		}
		ICELog log = makeLog(configuration.getRawValueBySelector(logger + "/LOG_CLASS", ICETextLog.class.getName()).trim());
		log.setEnabled(true);
		log.setLoggingLevel(configuration.getRawValueBySelector(logger + "/LOG_LEVEL", "NOTICE"));
		// Size and backup index must be plain integers after trimming; any other text throws
		// NumberFormatException out of this method.
		log.setLogFileSize(Long.parseLong(configuration.getRawValueBySelector(logger + "/LOG_FILE_SIZE", "102400").trim()));
		log.setMaxBackupIndex(Integer.parseInt(configuration.getRawValueBySelector(logger + "/LOG_MAX_BACKUP_INDEX", "10").trim()));
		// A missing LOG_FORMAT passes null, which ICETextLog takes as keeping its current format.
		log.setLoggingFormat(configuration.getRawValueBySelector(logger + "/LOG_FORMAT", null));
		String fileName = configuration.getRawValueBySelector(logger + "/LOG_FILE_NAME", null);
		// Without LOG_FILE_NAME no file is set, so an ICETextLog writes to standard error. A named
		// file is opened for appending.
		if (fileName != null) {
			log.setLogFileName(fileName.trim(), true);
		}
		return log;
	}
}
