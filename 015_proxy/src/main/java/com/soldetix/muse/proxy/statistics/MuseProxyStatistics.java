/*
 * Filters and formats statistics events before handing them to the statistics log obtained from
 * MuseProxy. load must run first: until it succeeds, enabled stays false and every log call
 * returns without writing. Each load rebuilds the code set and reads ENABLED again, but keeps the
 * previous level when LEVEL is blank or absent. The object also owns the single
 * ServerIPsStatistics counter store handed to callers.
 */
package com.soldetix.muse.proxy.statistics;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the statistics log: one line per event, the event code followed by its values, each
 * separated by " | ". The configuration file (STATISTICS_CONFIGURATION_FILE) says whether it is
 * written and, optionally, which event codes:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;ENABLED&gt;true&lt;/ENABLED&gt;
 *   &lt;LEVEL&gt;200&lt;/LEVEL&gt;
 *   &lt;CODES&gt;210,211,290&lt;/CODES&gt;   (empty or missing: all codes)
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * An event is written when the log is enabled, its level is not above LEVEL and its code is
 * listed.
 */
public class MuseProxyStatistics {

    /**
     * Volatile so a reload's change is seen by threads calling log; load sets it last, after level
     * and codes.
     */
    private volatile boolean enabled = false;
    private int level = 200;
    private Set<String> codes = new HashSet<String>();
    private final ServerIPsStatistics serverIPsStatistics = new ServerIPsStatistics();

    /**
     * Reads the configuration file; a missing or invalid file is an error.
     */
    public void load(String configurationFileName) throws Exception {
        // Checked before parsing so a missing file gives a clear message instead of a parser
        // error.
        if (configurationFileName == null || !new File(configurationFileName).isFile()) {
            throw new Exception("Invalid statistics configuration file: '" + configurationFileName + "'.");
        }
        Document document;
        try {
            document = ICEXmlUtil.createXmlDocument(new File(configurationFileName), false);
        } catch (Exception e) {
            throw new Exception("Invalid statistics configuration file '" + configurationFileName + "': " + e.getMessage());
        }
        Element root = document.getDocumentElement();
        String levelValue = ICEXmlUtil.getChildValue(root, "LEVEL");
        // A blank or missing LEVEL keeps the current value, 200 on the first load; a non-numeric
        // one aborts load before codes and enabled are changed.
        if (levelValue != null && levelValue.trim().length() > 0) {
            try {
                level = Integer.parseInt(levelValue.trim());
            } catch (NumberFormatException e) {
                throw new Exception("'/ICE-CONFIG/LEVEL' of '" + configurationFileName + "' is not a number: " + levelValue);
            }
        }
        Set<String> newCodes = new HashSet<String>();
        String codesValue = ICEXmlUtil.getChildValue(root, "CODES");
        if (codesValue != null) {
            // Commas and whitespace both separate, for example " 210, 211\n290" gives {210, 211,
            // 290}; the leading empty token the split yields is dropped by the length check.
            for (String code : codesValue.split("[,\\s]+")) {
                if (code.length() > 0) {
                    newCodes.add(code);
                }
            }
        }
        // The set is built first and assigned as one reference, replacing the old filter as a
        // whole.
        codes = newCodes;
        // A missing ENABLED becomes the text "null" through String.valueOf and so false; only
        // "true", case ignored, enables the log.
        enabled = Boolean.parseBoolean(String.valueOf(ICEXmlUtil.getChildValue(root, "ENABLED")).trim());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes one event line when the event is selected.
     */
    public void log(int level, Object source, String code, String... values) {
        ICELog statisticsLog = MuseProxy.getStatisticsLog();
        // Example with LEVEL 200 and CODES 210: level 100 with code 210 is written, level 300 or
        // code 211 is not; an empty code set lets every code through.
        if (!enabled || statisticsLog == null || level > this.level || (!codes.isEmpty() && !codes.contains(code))) {
            return;
        }
        StringBuilder line = new StringBuilder(code);
        for (String value : values) {
            // Each value is escaped, so a null value gives an empty field rather than "null".
            line.append(" | ").append(escapeStringForStatisticsLog(value));
        }
        statisticsLog.log(ICELog.NOTICE, source, line.toString());
    }

    /**
     * Keeps a value on one line and apart from the separators: line breaks become spaces and
     * "|" becomes "%7C".
     */
    public String escapeStringForStatisticsLog(String value) {
        if (value == null) {
            return "";
        }
        // Example: "a|b\r\nc" becomes "a%7Cb  c", one space for each of the two line-break
        // characters.
        return value.replace("|", "%7C").replace('\r', ' ').replace('\n', ' ');
    }

    public ServerIPsStatistics getServerIPsStatistics() {
        return serverIPsStatistics;
    }
}
