/*
 * Consumes an authentication token ID that a request carries as its AUTHENTICATION_TOKEN_PARAMETER
 * attribute. It refreshes that token's last-accessed time in the shared tokens manager and stores
 * the ID on the request's navigation session. An absent or unknown ID leaves the session
 * untouched.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

public class MuseProxyAuthenticationTokenFilter implements RequestFilter
{
    private Handler handler;
    private Prefs prefs = null;

    @Override
    public void filter(Request request) throws FilterException
    {
        NavigationSession session = request.getNavigationSession();

        // Stays empty when no handler was set, and then shows as an empty id in the log lines.
        String connectionId = "";

        if (handler != null)
            connectionId = handler.getId();

        String authenticationTokenMarker = (String)request.getAttribute("AUTHENTICATION_TOKEN_PARAMETER");

        if (authenticationTokenMarker == null)
            return;
        
        // Removed before the lookup, so later filters never see the marker, even when it names no
        // known token.
        request.removeAttribute("AUTHENTICATION_TOKEN_PARAMETER");
        
        AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(authenticationTokenMarker);

        if (authenticationToken == null)
            return;
        
        // Refreshed on every request that carries a known ID, even one without a session, which
        // postpones the token's expiry in the manager's clean().
        authenticationToken.updateLastAccessedTime();
                
        if (session != null)
        {
            // We add the authenticationToken to the current session, if is necessary

            String authenticationTokenFromSession = (String)session.getProperty("AUTHENTICATION_TOKEN", true);

            // A matching stored value is only logged; any other value, or none, is replaced by
            // this ID.
            if (authenticationTokenFromSession != null && authenticationTokenFromSession.equals(authenticationTokenMarker) == true)
            {
                // These detail messages are built only when the log level is exactly 8.
                if (MuseProxy.getLog() != null && MuseProxy.getLog().getLoggingLevel() == 8)
                    MuseProxy.log(8, this, "[connection.id=" + connectionId + "] The Navigation Session \"" + session.getSessionID(true) + "\" already contains " + Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") + "=\"" + authenticationTokenMarker + "\".");
            }
            else
            {
                session.setProperty("AUTHENTICATION_TOKEN", authenticationTokenMarker);

                if (MuseProxy.getLog() != null && MuseProxy.getLog().getLoggingLevel() == 8)
                    MuseProxy.log(8, this, "[connection.id=" + connectionId + "] Added the " + Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") + "=\"" + authenticationTokenMarker + "\" to the Navigation Session \"" + session.getSessionID(true) + "\".");
            }
        }

    }

    @Override
    public void setPrefs(Prefs prefs)
    {
        this.prefs = prefs;
    }

    @Override
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
}
