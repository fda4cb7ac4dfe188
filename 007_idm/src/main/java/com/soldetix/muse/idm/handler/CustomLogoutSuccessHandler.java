/*
 * After logout, it optionally logs who left and then lets the superclass redirect to the target
 * chosen by determineTargetUrl. That choice first looks in the configured map for a per-client
 * URL, keyed by the value of a request parameter ("clientID" by default), and otherwise uses the
 * superclass's target-URL logic. When appendRequestParameters is set, the chosen URL is passed
 * through URLUtils.appendRequestParameters together with the request.
 */
package com.soldetix.muse.idm.handler;

import com.soldetix.muse.idm.utils.RequestUtils;
import com.soldetix.muse.idm.utils.URLUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class CustomLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {
    private static final Logger log = LogManager.getLogger( CustomLogoutSuccessHandler.class );

    private static final String DEFAULT_CLIENT_ID_PARAMETER = "clientID";
    
    /**
     * Can be set to null, which turns off the per-client lookup entirely.
     */
    private String clientIDParameter = DEFAULT_CLIENT_ID_PARAMETER; 
    private boolean authenticationUserLogEnabled = false;
    private boolean appendRequestParameters = false;
    /**
     * Maps client ID values to logout redirect URLs; null or empty disables the lookup.
     */
    private Map<String, String> redirectUrls;

    @Override
    public void onLogoutSuccess( HttpServletRequest request, HttpServletResponse response, Authentication authentication ) throws IOException, ServletException {
        // Authentication can be null when no one was logged in, so the log line needs both a
        // non-null value and the flag.
        if ( Objects.nonNull( authentication ) && isAuthenticationUserLogEnabled() ) {
            String email = authentication.getName();
            String address = RequestUtils.getIP( request );
            
            log.info( "The [{}} user with [{}] IP address have been successfully logged out.", email, address );
        }
        
        // The superclass calls determineTargetUrl and sends the redirect.
        super.onLogoutSuccess( request, response, authentication );
    }

    @Override
    protected String determineTargetUrl( HttpServletRequest request, HttpServletResponse response ) {

        if ( Objects.nonNull(clientIDParameter) && MapUtils.isNotEmpty( redirectUrls ) ) {
            String clientID = request.getParameter( clientIDParameter );            
        
            // A missing parameter, an unknown client ID or a blank mapped URL all fall through to
            // the default target; for example, clientID=app1 mapped to "/a" returns "/a".
            if ( Objects.nonNull( clientID ) ) {
                String redirectUrl = redirectUrls.get( clientID );
                
                if ( StringUtils.isNotBlank( redirectUrl ) ) {                    
                    String redirectUrlWithRequestParameters = redirectUrl;
                    
                    // Parameters are appended only to a URL found in the map, never to a blank
                    // one.
                    if ( appendRequestParameters ) {
                        redirectUrlWithRequestParameters = URLUtils.appendRequestParameters( redirectUrl, request );
                    }
                    
                    log.debug( "Found [{}] target URL for [{}] client ID.", redirectUrlWithRequestParameters, clientID );
                    
                    return redirectUrlWithRequestParameters;
                }
            }
        }

        // The fallback keeps the superclass rules, such as the default target URL or a target URL
        // parameter.
        String targetUrl = super.determineTargetUrl( request, response );

        // The same append flag applies here, so both branches treat parameters alike.
        if ( appendRequestParameters ) {
            targetUrl = URLUtils.appendRequestParameters( targetUrl, request );
        }

        return targetUrl;
    }

    public String getClientIDParameter() {
        return clientIDParameter;
    }

    public boolean isAuthenticationUserLogEnabled() {
        return authenticationUserLogEnabled;
    }

    public boolean isAppendRequestParameters() {
        return appendRequestParameters;
    }

    public Map<String, String> getRedirectUrls() {
        return redirectUrls;
    }

    /**
     * A null name disables the per-client lookup in determineTargetUrl.
     */
    public void setClientIDParameter( String clientIDParameter ) {
        this.clientIDParameter = clientIDParameter;
    }

    public void setAuthenticationUserLogEnabled( boolean authenticationUserLogEnabled ) {
        this.authenticationUserLogEnabled = authenticationUserLogEnabled;
    }

    public void setAppendRequestParameters( boolean appendRequestParameters ) {
        this.appendRequestParameters = appendRequestParameters;
    }

    /**
     * The map is stored as given and read on every logout, so later changes to it take effect.
     */
    public void setRedirectUrls( Map<String, String> redirectUrls ) {
        this.redirectUrls = redirectUrls;
    }

}
