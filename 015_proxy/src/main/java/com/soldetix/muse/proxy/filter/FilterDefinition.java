/*
 * A value object describing one configured filter. Only the enabled flag can change after
 * construction.
 */
package com.soldetix.muse.proxy.filter;

/**
 * One filter listed in the Navigation Manager filters configuration file: its name (which also
 * names its preferences), the class of its factory, a description, its own configuration file and
 * whether it is enabled.
 */
public class FilterDefinition {

    private String name;
    private String className;
    private String description;
    private String configurationFileName;
    /**
     * Volatile so a setEnabled call on one thread is seen by other threads without locking.
     */
    private volatile boolean enabled;

    public FilterDefinition(String name, String className, String description, String configurationFileName, boolean enabled) {
        this.name = name;
        this.className = className;
        this.description = description;
        this.configurationFileName = configurationFileName;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The filter's own configuration file, variables resolved, or null.
     */
    public String getConfigurationFileName() {
        // Null when the definition names no configuration file or only a blank one.
        return configurationFileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
