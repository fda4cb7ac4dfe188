package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class holds the Muse Proxy Server configured web applications.
 *
 */
public class Applications {

    /** used to populate this class - the application definitions */
    private ApplicationsHandlerXml applicationsHandlerXml = null;

    /** the configuration file used to instantiate the context web applications */
    private String defaultContextConfigurationFile = null;

    /** the application contexts registered in Muse */
    private Map<String, WebContextApplication> applications = null;

    /**
     * Creates the applications object and also registers an
     * {@link com.soldetix.muse.proxy.handler.web.ApplicationsRefresher}
     * with the refreshers handler.
     */
    public Applications() {

        // A LinkedHashMap keeps applications in the order they were added.
        applications = new LinkedHashMap<>();

        // The refresher is registered only if the refreshers handler already exists when this
        // object is built.
        if (MuseProxy.getRefreshersHandler() != null) {
            // create new refreshers object and put them in the list of refreshers
            ApplicationsRefresher applicationsRefreshers = ApplicationsRefresher.create(this);
            MuseProxy.getRefreshersHandler().add(applicationsRefreshers);
        }
    }

    /**
     * Returns the application contexts as a map of application identifier - applications
     * @return the application contexts as a map of application identifier - applications
     */
    public Map<String, WebContextApplication> getApplicationContexts() {
        Map applications;
        // This returns the live map, not a copy, and locks on the map object current at the time
        // of the call.
        synchronized (this.applications) {
            applications = this.applications;
        }

        return applications;
    }

    /**
     * Sets the application contexts as provided in the map of application identifier - applications
     * @param applications the application contexts as provided in the map of application identifier - applications
     */
    public void setApplicationContexts(Map<String, WebContextApplication> applications) {
        synchronized (this.applications) {
            // The new map becomes the lock object used by later adds and reads.
            this.applications = applications;
        }
    }

    /**
     * Returns the application context corresponding to the application definition identifier
     * @param identifier the application definition identifier
     * @return the application context corresponding to the application definition identifier
     */
    public WebContextApplication getApplicationContextByIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        return applications.get(identifier);
    }

    /**
     * Returns the application context with the given code, or null when there is none
     * @param code the application code
     * @return the application context with the given code
     */
    public WebContextApplication getApplicationContextByCode(int code) {
        synchronized (applications) {
            for (WebContextApplication application : applications.values()) {
                if (application.getCode() == code) {
                    return application;
                }
            }
        }
        return null;
    }

    /**
     * Adds a new application context in the applications context list
     * @param requestContextIdentifier the application definition identifier
     * @param applicationContext the application context
     *
     * @throws com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException
     *          an attempt to add an application context definition when the limit of allowed individual defined
     * applications was reached occured
     */
    public void addApplicationContext(String requestContextIdentifier, WebContextApplication applicationContext) throws MuseProxySerialLimitReachedException {

        // A null or empty identifier or a null context is ignored silently.
        if ((requestContextIdentifier == null) || (requestContextIdentifier.length() == 0) || (applicationContext == null)) {
            return;
        }

        boolean allowedAddAction = false;
        int allowedSize = MuseProxy.getMuseProxySerial().getMaxProxyApplications(); // the number of allowed applications
        // A limit of -1 means any number of applications may be added.
        if (allowedSize == -1) {
            allowedAddAction = true;
        } else {
            int currentSize = -1;
            synchronized (applications) {
                currentSize = applications.size();
            }
            // Example: with a limit of 5 and 5 entries, adding throws, even when the identifier is
            // already present and put would only replace it.
            if (currentSize < allowedSize) {
                allowedAddAction = true;
            }
        }
        if (allowedAddAction) {
            synchronized (applications) {
                applications.put(requestContextIdentifier, applicationContext);
            }
        } else {
            // The exception carries the rejected identifier and the limit as a string.
            throw new MuseProxySerialLimitReachedException(0, requestContextIdentifier, allowedSize + "");
        }

    }

    /**
     * Returns the <code>applicationsHandlerXml</code>
     * @return the <code>applicationsHandlerXml</code>
     */
    public ApplicationsHandlerXml getApplicationsHandlerXml() {
        return applicationsHandlerXml;
    }

    /**
     * Sets the <code>applicationsHandlerXml</code>
     * @param applicationsHandlerXml the <code>applicationsHandlerXml</code>
     */
    public void setApplicationsHandlerXml(ApplicationsHandlerXml applicationsHandlerXml) {
        this.applicationsHandlerXml = applicationsHandlerXml;
    }

    /**
     * Returns the default configuration file for each context application
     * @return the default configuration file for each context application
     */
    public String getDefaultContextConfigurationFile() {
        return defaultContextConfigurationFile;
    }

    /**
     * Sets the default configuration file for each context application
     * @param defaultContextConfigurationFile the default configuration file for each context application
     */
    public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile) {
        this.defaultContextConfigurationFile = defaultContextConfigurationFile;
    }

}
