package com.soldetix.muse.proxy.handler.web;

/**
 * This class represents a web context application definition.
 *
 */
public class ApplicationDefinition {

    /** the application identifier */
    private String identifier = null;

    /** the application code */
    private int code = 0;

    /** the fully qualified class name */
    private String className = null;

    /** the directory */
    private String directory = null;

    /** the path to the application configuration file */
    private String configurationFile = null;

    /**
     * Constructor for the <code>ApplicationDefinition</code> class.
     *
     * @param identifier the application identifier
     * @param code the application code
     * @param className the class name
     * @param directory the directory
     * @param configurationFile the path to the application configuration file
     */
    public ApplicationDefinition(String identifier, int code, String className, String directory, String configurationFile) {
        // Values are stored as given, with no checks, so any may be null. There are no setters, so
        // a definition does not change after construction.
        this.identifier = identifier;
        this.code = code;
        this.className = className;
        this.directory = directory;
        this.configurationFile = configurationFile;
    }

    /**
     * Returns the application identifier
     * @return the application identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the application code
     * @return the application code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the class name of the application definition
     * @return the class name of the application definition
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the application definition directory
     * @return the application definition directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the configuration file pathname for the application definition
     * @return the configuration file pathname for the application definition
     */
    public String getConfigurationFile() {
        return configurationFile;
    }
}
