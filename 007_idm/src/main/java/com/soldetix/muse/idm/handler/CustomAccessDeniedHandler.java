/*
 * Extends the standard access-denied handler. The superclass first answers with a 403 or forwards
 * to the error page given to the constructor. Then, when logging is switched on, an error line
 * records which user was refused, from which IP address and with what message. When no
 * authenticated email is available, the user is logged as "unknown".
 */
package com.soldetix.muse.idm.handler;

import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;

public class CustomAccessDeniedHandler extends AccessDeniedHandlerImpl {
    
    private static final Logger log = LogManager.getLogger( CustomAccessDeniedHandler.class );
    private static final String UNKNOWN_USER_NAME = "unknown";

    /**
     * Off by default; only the setter turns the denial log on.
     */
    private boolean authenticationUserLogEnabled = false;

    public CustomAccessDeniedHandler( String errorPage ) {
        setErrorPage( errorPage );
    }

    @Override
    public void handle( HttpServletRequest request, HttpServletResponse response, AccessDeniedException ade ) throws IOException, ServletException {
        // The denial response is produced first, and the logging that follows does not change it.
        super.handle( request, response, ade );

        if ( isAuthenticationUserLogEnabled() ) {
            String email = SecurityUtils.getEmailOfAuthenticatedUser();

            if ( Objects.isNull( email ) ) {
                email = UNKNOWN_USER_NAME;
            }
            // The address comes from RequestUtils rather than directly from the request, matching
            // the other handlers.
            String address = RequestUtils.getIP( request );
            
            log.error( "Access denied for [{}] user with [{}] IP address and [{}] error message.", email, address, ade.getMessage() );
        }
    }

    public boolean isAuthenticationUserLogEnabled() {
        return authenticationUserLogEnabled;
    }

    public void setAuthenticationUserLogEnabled( boolean authenticationUserLogEnabled ) {
        this.authenticationUserLogEnabled = authenticationUserLogEnabled;
    }

}
