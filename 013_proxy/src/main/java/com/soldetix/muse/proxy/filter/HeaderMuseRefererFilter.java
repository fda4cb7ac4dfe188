package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;

/**
 * The <code>HeaderMuseRefererFilter</code> class analyzes the request and
 * remove from the request the attribute with the specific name that contains
 * original referer (some earlier rewritten referer by previous proxy point,
 * must be unrewritten). The original referer is stored in the navigation
 * session.
 * If no referer is available and a referer is stored in the navigation session,
 * the stored value will be set to request after checking number of usages; it is
 * used only while the usage count is <b>0</b>.
 */
public class HeaderMuseRefererFilter implements RequestFilter  {

    Handler handler;
    Prefs prefs;
    HeaderMuseReferer factory;

    /**
     * Class constructor.
     *
     * @param _factory An instance of the associated factory.
     */
    HeaderMuseRefererFilter( HeaderMuseReferer _factory) {
        this.factory = _factory;
    }

    /**
     * Set the preferences.
     *
     * @param prefs The preferences to set.
     */
    public void setPrefs(Prefs prefs)  {

        this.prefs = prefs;
    }

    /**
     * Gets original referer from provided attribute name and stores in session.
     *
     * @param request the request to analyze.
     * @param attributeName the name of parameter that must be searched for original referer.
     * @return original referer associated to provided attribute name ("null" otherwise).
     * @throws com.soldetix.muse.proxy.core.FilterException if it was some errors
     */

    public String filter( Request request, String attributeName) throws FilterException {

        final NavigationSession nSession = request.getNavigationSession();

        final String refererData = (String) request.getAttribute( attributeName);
        // Only a non-empty attribute is stored. Storing resets the usage count to 0, which makes
        // the stored referer usable again by the fallback in filter(Request).
        if ((nSession != null) && (refererData != null) && (refererData.length() > 0)) {

            nSession.setProperty( "Referer", refererData);
            nSession.setProperty( "RefererUsageCounts", Integer.valueOf(0));
            // The attribute is removed so it is not passed along with the request.
            request.removeAttribute( attributeName);
        }

        // The value is returned even when it is empty or there is no session. An empty string is
        // not null, so it blocks the session fallback and is then skipped before the header is
        // set.
        return refererData;
    }


    /**
     * Gets original referer from current parameter or get it from nSession object, process to
     * unrewrite and sets to request.
     *
     * @param request the request to analyze.
     * @throws com.soldetix.muse.proxy.core.FilterException if it was some errors
     */
    public void filter( Request request) throws FilterException {

        String sessionRefererData = null;
        int refererUsageCount = 0;

        final NavigationSession nSession = request.getNavigationSession();
        if (nSession != null) {

            sessionRefererData = (String) nSession.getProperty( "Referer", true);
            // If the counter is absent, unboxing null throws; the error is swallowed and the count
            // stays 0.
            try {
          refererUsageCount = (Integer) nSession.getProperty( "RefererUsageCounts", true);
      } catch (Throwable e) {
            //ignorable exception
      }
        }

        String refererData = filter( request, "REFERER_PARAMETER");
        // The session referer is used only when the request carries none and its usage count is 0.
        if ((refererData == null) && (sessionRefererData  != null) && (refererUsageCount == 0)) {
            refererData = sessionRefererData;
        }

        if ((refererData != null) && (refererData.length() > 0)) {

            // The header gets the unrewritten URL. The markers pulled out of it are collected into
            // a throwaway map and ignored.
            refererData = MuseProxyServerUtils.unrewriteURLFromType2( refererData, new HashMap< String, String >(), null);
            request.setHeaderField( "Referer", refererData);
        }
    }

    /**
     * Set the associated Handler.
     *
     * @param handler the Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
