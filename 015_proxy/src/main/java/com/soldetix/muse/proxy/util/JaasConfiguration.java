/*
 * Turns the text of a login configuration into an ordered map from each entry name to its login
 * modules, each with a control flag and options. Comments are stripped first. Each "name { ... };"
 * block is then found by a pattern and cut at semicolons into module declarations, whose option
 * text is scanned by a second pattern. load may be called more than once and adds to the same map.
 */
package com.soldetix.muse.proxy.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the text of a JAAS login configuration file:
 * <pre>Name { module.Class required key="value" key2=value2; };</pre>
 * into entry names mapped to their lists of ModuleConfigurationEntry.
 */
public class JaasConfiguration {

    /**
     * Group 1 is the entry name and group 2 is the body, up to the first closing brace followed by
     * a semicolon. DOTALL lets the body span lines.
     */
    private static final Pattern ENTRY = Pattern.compile("([\\w.\\-]+)\\s*\\{(.*?)\\}\\s*;", Pattern.DOTALL);
    /**
     * A value is either a double-quoted string, which may hold spaces, or a run of characters up
     * to whitespace or a semicolon.
     */
    private static final Pattern OPTION = Pattern.compile("([\\w.\\-]+)\\s*=\\s*(\"[^\"]*\"|[^\\s;]+)");

    /**
     * Entries keep their insertion order. A name loaded twice gets the later module list but keeps
     * its first position.
     */
    private AbstractMap<String, LinkedList<ModuleConfigurationEntry>> configuration = new LinkedHashMap<String, LinkedList<ModuleConfigurationEntry>>();

    /**
     * A login module with its control flag and options.
     */
    public static class ModuleConfigurationEntry {

        private final String loginModuleName;
        private final String controlFlag;
        private final Map<String, String> options;

        ModuleConfigurationEntry(String loginModuleName, String controlFlag, Map<String, String> options) {
            this.loginModuleName = loginModuleName;
            this.controlFlag = controlFlag;
            this.options = options;
        }

        public String getLoginModuleName() {
            return loginModuleName;
        }

        public String getControlFlag() {
            return controlFlag;
        }

        public Map<String, String> getOptions() {
            return options;
        }
    }

    /**
     * Parses the configuration text; comments (// and /* *&#47;) are skipped.
     */
    public void load(String text) {
        String clean = text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
        Matcher entry = ENTRY.matcher(clean);
        while (entry.find()) {
            LinkedList<ModuleConfigurationEntry> modules = new LinkedList<ModuleConfigurationEntry>();
            for (String module : entry.group(2).split(";")) {
                // The split gives at most three parts: class name, control flag, and the rest as
                // raw option text. The empty piece after the last semicolon has fewer than two
                // words and is skipped.
                String[] words = module.trim().split("\\s+", 3);
                if (words.length < 2) {
                    continue;
                }
                Map<String, String> options = new HashMap<String, String>();
                if (words.length == 3) {
                    Matcher option = OPTION.matcher(words[2]);
                    while (option.find()) {
                        String value = option.group(2);
                        if (value.startsWith("\"")) {
                            // Surrounding quotes are removed. For example, in a.B required
                            // debug=true file="x y" the options become debug=true and file=x y. A
                            // key given twice keeps its last value.
                            value = value.substring(1, value.length() - 1);
                        }
                        options.put(option.group(1), value);
                    }
                }
                modules.add(new ModuleConfigurationEntry(words[0], words[1], options));
            }
            configuration.put(entry.group(1), modules);
        }
    }

    public AbstractMap<String, LinkedList<ModuleConfigurationEntry>> getConfiguration() {
        return configuration;
    }
}
