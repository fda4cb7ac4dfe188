package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.handler.web.context.navigationmanager.NavigationSessionProcessor.OnExpiry;
import com.soldetix.muse.proxy.handler.web.context.navigationmanager.NavigationSessionProcessor.OnMissingID;
import com.soldetix.muse.proxy.handler.web.context.navigationmanager.NavigationSessionProcessor.OnUrlMatchFail;

/**
 * This class models the Navigation Session Options.
 */

public class NavigationSessionOptions {

    // the default static member which sets the navigation session timeout value in milliseconds
    public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 1000*60*30; // 30 min

    // the default static member which describe the behaviour when a navigation session has expired
    public static final OnExpiry DEFAULT_ON_EXPIRY = OnExpiry.REDIRECT;

    // the default static member which describe the behaviour when a navigation session id is missing from the url
    public static final OnMissingID DEFAULT_ON_MISSING_ID = OnMissingID.REDIRECT;

    // the default static member which describe the behaviour when the navigation session rewriting pattern does not match the url
    public static final OnUrlMatchFail DEFAULT_ON_URL_MATCH_FAIL = OnUrlMatchFail.REDIRECT;


    // the navigation session timeout value in milliseconds
    private long navigationSessionTimeout = DEFAULT_NAVIGATION_SESSION_TIMEOUT;

    // the behaviour when a navigation session has expired
    private OnExpiry onExpiry = DEFAULT_ON_EXPIRY;

    // the behaviour when a navigation session id is missing from the url
    private OnMissingID onMissingID = DEFAULT_ON_MISSING_ID;

    // the behaviour when the navigation session rewriting pattern does not match the url
    private OnUrlMatchFail onUrlMatchFail = DEFAULT_ON_URL_MATCH_FAIL;


    /**
     * Retrieves the timeout value, in milliseconds, after which a navigation session will be dumped from memory.
     *
     * @return long
     */
    public long getNavigationSessionTimeout() {

        // Defaults to DEFAULT_NAVIGATION_SESSION_TIMEOUT, computed as 1000*60*30 = 1,800,000 ms.
        // The product is computed in int and fits well within that range before it is widened to
        // long.
        return navigationSessionTimeout;

    } // getNavigationSessionTimeout()

    /**
     * The navigation session timeout represents the timeout value, in milliseconds, after which
     * a navigation session will be dumped from memory.
     *
     * @param navigationSessionTimeout a long value representing the timeout value, in milliseconds, after
     *        which a navigation session will be dumped from memory
     */
    public synchronized void setNavigationSessionTimeout(long navigationSessionTimeout) {

        // The value is stored as given; zero or negative timeouts are not rejected here.
        this.navigationSessionTimeout = navigationSessionTimeout;

    } // setNavigationSessionTimeout(long)


    /**
     * Retrieves the behaviour which will be performed in case the navigation session associated with the request has expired.
     *
     * @return OnExpiry
     */
    public OnExpiry getOnExpiry() {

        // Starts as OnExpiry.REDIRECT. The setting is held as an enum here, whereas
        // NavigationSessionConfigurationMBean exposes the same setting as a String.
        return onExpiry;

    } // getOnExpiry()

    /**
     * Specifies the behaviour which will be performed in case the navigation session associated with the request has expired.
     *
     * @param onExpiry the behaviour which will be performed in case the navigation session associated with the request has expired.
     */
    public synchronized void setOnExpiry(OnExpiry onExpiry) {

        // A null argument is stored as given; it is not replaced with DEFAULT_ON_EXPIRY here.
        this.onExpiry = onExpiry;

    } // setOnExpiry(OnExpiry)


    /**
     * Retrieves the behaviour which will be performed in case the navigation session id is missing from the url.
     *
     * @return OnMissingID
     */
    public OnMissingID getOnMissingID() {

        // Starts as OnMissingID.REDIRECT.
        return onMissingID;

    } // getOnMissingID()

    /**
     * Specifies the behaviour which will be performed in case the navigation session id is missing from the url.
     *
     * @param onMissingID the behaviour which will be performed in case the navigation session id is missing from the url.
     */
    public synchronized void setOnMissingID(OnMissingID onMissingID) {

        // A null argument is stored as given; it is not replaced with DEFAULT_ON_MISSING_ID here.
        this.onMissingID = onMissingID;

    } // setOnMissingID(OnMissingID)


    /**
     * Retrieves the behaviour which will be performed in case the navigation session rewriting pattern does not match the url.
     *
     * @return OnUrlMatchFail
     */
    public OnUrlMatchFail getOnUrlMatchFail() {

        // Starts as OnUrlMatchFail.REDIRECT.
        return onUrlMatchFail;

    } // getOnUrlMatchFail()

    /**
     * Specifies the behaviour which will be performed in case the navigation session rewriting pattern does not match the url.
     *
     * @param onUrlMatchFail the behaviour which will be performed in case the navigation session rewriting pattern does not match the url.
     */
    public synchronized void setOnUrlMatchFail(OnUrlMatchFail onUrlMatchFail) {

        // A null argument is stored as given; it is not replaced with DEFAULT_ON_URL_MATCH_FAIL
        // here.
        this.onUrlMatchFail = onUrlMatchFail;

    } // setOnUrlMatchFail(OnUrlMatchFail)

}
