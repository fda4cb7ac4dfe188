package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.handler.web.context.WebContextSesssionProperties;

import java.util.Hashtable;

/**
 * Session data exposed to Freemarker templates. setSessionProperties must be called before any
 * session property getter, or it throws NullPointerException.
 */
public class FreemarkerSession{

    /**
     * the session properties/parameters.
     */
    private WebContextSesssionProperties sessionProperties = null;

    /**
     * the web context identifier.
     */
    private String webContextIdentifier = null;

    /**
     * the web context name.
     */
    private String webContextName = null;

    /**
     * the web context description.
     */
    private String webContextDescription = null;

    /**
     * the authenticationTimeout of the current session;
     */
    private String authenticationTimeout = null;

    /**
     * Returns all the session properties.
     * @return  all the session properties.
     */
    public Hashtable<String,String> getSessionProperties(){
        // No null check: this throws until setSessionProperties has been called.
        return sessionProperties.getSessionProperties();
    }

    /**
     * Returns the session property with the specified name.
     * @param       name    name of the session property.
     * 
     * @return  the session property with the specified name.
     */
    public String getSessionProperty( String name ){
        return sessionProperties.getSessionProperty(name);
    }

    /**
     * Returns the parameter's first value associated with the given key.
     *
     * @param       name    the key associated with the searched value.
     * @return      the first parameter's value associated with the given key, or
     *              null if no parameter with this key exist.
     */
    public String getSessionParameter( String name ){
        // Session parameters are stored as session properties under a "_rwpParam." prefix. The
        // name "lang" is read from the key "_rwpParam.lang".
        return sessionProperties.getSessionProperty("_rwpParam." + name);
    }

    /**
     * Sets the sessionProperties parameter to the new value.
     *
     * @param sessionProperties the values to be set for the session properties
     */
    public void setSessionProperties(WebContextSesssionProperties sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    /**
     * @return the webContextIdentifier
     */
    public String getWebContextIdentifier() {
        return webContextIdentifier;
    }

    /**
     * @param webContextIdentifier the webContextIdentifier to set
     */
    public void setWebContextIndentier(String webContextIdentifier) {
        this.webContextIdentifier = webContextIdentifier;
    }

    /**
     * @return the webContextName
     */
    public String getWebContextName() {
        return webContextName;
    }

    /**
     * @param webContextName the webContextName to set
     */
    public void setWebContextName(String webContextName) {
        this.webContextName = webContextName;
    }

    /**
     * @return the webContextDescription
     */
    public String getWebContextDescription() {
        return webContextDescription;
    }

    /**
     * @param webContextDescription the webContextDescription to set
     */
    public void setWebContextDescription(String webContextDescription) {
        this.webContextDescription = webContextDescription;
    }

    /**
     * Returns the authenticationTimeout.
     * @return authenticationTimeout the authenticationTimeout.
     */
    public String getAuthenticationTimeout() {
        // Null until setAuthenticationTimeout is called; afterwards it is the decimal text of the
        // value.
        return authenticationTimeout;
    }

    /**
     * @param authenticationTimeout the authenticationTimeout to set
     */
    public void setAuthenticationTimeout(long authenticationTimeout) {
        // Stored as text for the templates: 1800 becomes "1800".
        this.authenticationTimeout = "" + authenticationTimeout;
    }
}//end FreemarkerSession class
