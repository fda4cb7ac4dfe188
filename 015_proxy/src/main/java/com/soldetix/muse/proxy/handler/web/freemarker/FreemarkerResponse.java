package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;

/**
 * Response data exposed to the Freemarker templates.
 */
public class FreemarkerResponse {

    /**
     * stores the error message of the exception from the response.
     */
    protected String errorMessage = null;

    /**
     * stores the error message key of the exception from the response.
     */
    protected String errorMessageKey = null;

    /**
     * Gets the error message from the response.
     * @return the error message from the response
     */
    public String getErrorMessage() {
        // Returns "" instead of null so a template can print the message without a null check.
        if(errorMessage == null)
            return "";
        return errorMessage;
    }

    /**
     * Sets the error message of the response to the new value.
     * @param errorMessage the new value of the error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets the error message key from the response.
     * @return the error message key from the response
     */
    public String getErrorMessageKey() {
        // Returns "" instead of null, as getErrorMessage does.
        if(errorMessageKey == null)
            return "";
        return errorMessageKey;
    }

    /**
     * Sets the error message key of the response to the new value.
     * @param errorMessageKey the new value of the error message key
     */
    public void setErrorMessageKey(String errorMessageKey) {
        this.errorMessageKey = errorMessageKey;
    }

    /**
     * Gets the value of the specified property from the constants.
     * @param propertyID the property identifier
     * @return the value of the specified property, or null if propertyID == null
     */
    public String getConstantsProperty(String propertyID) {
        // A null ID gives null without calling Constants.
        if ( propertyID == null ) {
            return null;
        } else {
            return Constants.getProperty(propertyID);
        }
    }

    /**
     * Gets the MuseProxy version.
     * @return the version of the MuseProxy
     */
    public String getProductVersion() {
        return MuseProxy.getVersion();
    }

    /**
     * Gets the NavigationManager version.
     * @return the version of the NavigationManager, or an empty string if it cannot be read
     */
    public String getNavigationManagerVersion() {
        // If the version cannot be read, "" is returned so the template still renders.
        try {
            return MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
        } catch ( IOException ioe ) {
            return "";
        }
    }
}//end FreemarkerResponse class
