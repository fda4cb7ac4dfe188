/*
 * Holds the configured providers and runs each step over all of them in list order. transform
 * comes first, then processUrl, which logs and skips any provider whose URL rewriting throws so
 * the others still run.
 */
package com.soldetix.muse.openurl.centralindex.externalservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalProviders {

    private static final Logger log = LogManager.getLogger(ExternalProviders.class);
    /**
     * Public and mutable; the service adds and removes entries in this list in place.
     */
    public List<ExternalProvider> externalProviders;
    /**
     * Starts true; the loader sets it to false when external links are turned off.
     */
    public Boolean display;

    public ExternalProviders() {
        externalProviders = new ArrayList<>();
        display = Boolean.TRUE;
    }

    public void transform(Map<String, String> inputParameters) {
        for(ExternalProvider externalProvider : externalProviders) {
            externalProvider.transform(inputParameters);
        }
    }

    public void processUrl() {
        for(ExternalProvider externalProvider : externalProviders) {
            try {
             externalProvider.processURL();
            }catch (Exception e) {
                log.error("Error rewritting url: ", e);
            }
        }
    }

    /**
     * Compares ids ignoring case and returns the first match in list order, or null when there is
     * none.
     */
    public ExternalProvider getById(String id) {
        for(ExternalProvider externalProvider : externalProviders) {
            if(externalProvider.getId().equalsIgnoreCase(id)) {
                return externalProvider;
            }
        }
        return null;
    }


    public void setExternalProviders(final List<ExternalProvider> externalProviders) {
        this.externalProviders = externalProviders;
    }

    public void setDisplay(final Boolean display) {
        this.display = display;
    }

    public List<ExternalProvider> getExternalProviders() {
        return externalProviders;
    }

    public Boolean getDisplay() {
        return display;
    }

}
