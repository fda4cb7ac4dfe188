/*
 * Carries a failure, the stylesheet that renders it for the client, and optional extra stylesheet
 * parameters.
 */
package com.soldetix.muse.proxy.core;

import java.util.Map;

/**
 * Wraps a failure together with the stylesheet and the parameters of the error page that
 * reports it to the client.
 */
public class ExceptionWithDisplayStylesheet extends Exception {

    private String stylesheetLocation = null;
    private Map<String, String> customParameters = null;

    public ExceptionWithDisplayStylesheet(Throwable throwable, String stylesheetLocation) {
        this(throwable, stylesheetLocation, null);
    }

    public ExceptionWithDisplayStylesheet(Throwable throwable, String stylesheetLocation, Map<String, String> customParameters) {
        // The message is the cause's message; a null throwable gives neither a message nor a
        // cause. customParameters may stay null.
        super(throwable == null ? null : throwable.getMessage(), throwable);
        this.stylesheetLocation = stylesheetLocation;
        this.customParameters = customParameters;
    }

    /**
     * The same object as getCause().
     */
    public Throwable getThrowable() {
        return getCause();
    }

    public String getStylesheetLocation() {
        return stylesheetLocation;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }
}
