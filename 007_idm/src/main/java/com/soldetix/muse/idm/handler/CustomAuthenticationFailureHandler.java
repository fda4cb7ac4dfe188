/*
 * Handles a failed login. It optionally logs the attempt, and when the submitted email matches a
 * stored user it saves a login-history row whose status depends on the exception type. Expired
 * credentials are handled apart: the user gets an expired-password authentication, is redirected
 * to the reset page, and the superclass is skipped. Every other case, including blank or unknown
 * emails, ends in the superclass redirect to the failure URL given to the constructor. Both
 * repositories come from autowired setters and must be set before the first failure with a
 * non-blank email.
 */
package com.soldetix.muse.idm.handler;

import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.LoginHistoryRepository;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
    private static final Logger log = LogManager.getLogger( CustomAuthenticationFailureHandler.class );

    /**
     * Off by default; when true, each failure is logged at error level with the email, the IP
     * address and the exception message.
     */
    private boolean authenticationUserLogEnabled = false;

    private UserRepository userRepository;
    private LoginHistoryRepository loginHistoryRepository;

    public CustomAuthenticationFailureHandler( String defaultFailureUrl ) {
        super( defaultFailureUrl );
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authenticationException) throws IOException, ServletException {

        String email = RequestUtils.getEmail( request );
        String ipAddress = RequestUtils.getIP( request );
        String userAgent = RequestUtils.getUserAgent( request );

        if ( authenticationUserLogEnabled ) {
            log.error( "Authentication failed for user with [{}] email and [{}] IP address with [{}] error.",
                    email, ipAddress, authenticationException.getMessage() );
        }

        // A blank email skips the lookup, so no history row is written; the same holds when no
        // user has that email.
        if ( StringUtils.isNotBlank( email ) ) {
            User foundUserByEmail = userRepository.findByEmail( email );

            if ( Objects.nonNull( foundUserByEmail ) ) {
                // The status starts as FAILED and is overwritten below only for the two exception
                // types that have their own status.
                LoginHistory.LoginHistoryBuilder loginHistoryBuilder = LoginHistory.builder().ip( ipAddress )
                        .userAgent( userAgent )
                        .user( foundUserByEmail )
                        .status( LoginHistoryStatus.FAILED );

                boolean areCredentialsExpired = false;

                // saveException stores the exception under the standard authentication-exception
                // attribute before the redirect is sent; the history row is saved only after the
                // redirect.
                if ( isCredentialsExpiredException( authenticationException ) ) {
                    saveException( request, authenticationException );
                    // authenticate as user with an expired password so that he
                    // can access some parts of the application
                    SecurityUtils.authenticateAsUserWithAnExpiredPassword( request, email );

                    getRedirectStrategy().sendRedirect( request, response, "/reset-expired-password" );

                    loginHistoryBuilder.status( LoginHistoryStatus.EXPIRED_CREDENTIALS );
                    areCredentialsExpired = true;

                } else if ( isSessionAuthenticationException( authenticationException ) ) {
                    // A session-limit failure still falls through to the superclass redirect; only
                    // the recorded status differs.
                    loginHistoryBuilder.status( LoginHistoryStatus.MAXIMUM_CONCURRENT_SESSIONS_EXCEEDED );
                }

                // Saved in all three cases (FAILED, EXPIRED_CREDENTIALS,
                // MAXIMUM_CONCURRENT_SESSIONS_EXCEEDED), after any redirect has already been sent.
                loginHistoryRepository.save( loginHistoryBuilder.build() );

                // Returning here keeps the superclass from sending a second redirect on a response
                // that is already redirected.
                if ( areCredentialsExpired ) {
                    return;
                }
            }
        }

        super.onAuthenticationFailure( request, response, authenticationException );
    }

    public void setAuthenticationUserLogEnabled( boolean authenticationUserLogEnabled ) {
        this.authenticationUserLogEnabled = authenticationUserLogEnabled;
    }

    @Autowired
    public void setUserRepository( UserRepository userRepository ) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setLoginHistoryRepository( LoginHistoryRepository loginHistoryRepository ) {
        this.loginHistoryRepository = loginHistoryRepository;
    }

    /**
     * Compares the exact class, so a subclass of CredentialsExpiredException does not count as
     * expired credentials and is recorded as FAILED.
     */
    static boolean isCredentialsExpiredException( AuthenticationException authenticationException ) {
        return CredentialsExpiredException.class.equals( authenticationException.getClass() );
    }

    /**
     * Uses the same exact-class test; subclasses of SessionAuthenticationException are recorded as
     * plain FAILED.
     */
    static boolean isSessionAuthenticationException( AuthenticationException authenticationException ) {
        return SessionAuthenticationException.class.equals( authenticationException.getClass() );
    }

    public boolean isAuthenticationUserLogEnabled() {
        return authenticationUserLogEnabled;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public LoginHistoryRepository getLoginHistoryRepository() {
        return loginHistoryRepository;
    }
}
