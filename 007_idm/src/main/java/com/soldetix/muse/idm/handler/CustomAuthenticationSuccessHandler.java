/*
 * Decides where a successful login goes next. After a completed TOTP step it defers straight to
 * the saved-request redirect. Otherwise it stamps the user's last login and checks the license,
 * then routes the user through payment, TOTP login or setup, or an expired-password reset before
 * the default redirect; a login-history row is written on the payment, password-reset and normal
 * paths. Each detour sends its own redirect and returns, so the superclass never writes a second
 * one. Collaborators come from autowired setters and are shared by all requests.
 */
package com.soldetix.muse.idm.handler;

import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.licensing.LicenseService;
import com.soldetix.muse.idm.payment.PaymentService;
import com.soldetix.muse.idm.repository.LoginHistoryRepository;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
    private static final Logger log = LogManager.getLogger( CustomAuthenticationSuccessHandler.class );

    /**
     * Injected by the autowired setters further down.
     */
    private UserRepository userRepository;
    private LoginHistoryRepository loginHistoryRepository;
    private PaymentService paymentService;
    private ApplicationSettingsService applicationSettingsService;
    private LicenseService licenseService;
    /**
     * Off by default; when set, each success is logged at info level with the user name and IP
     * address.
     */
    private boolean authenticationUserLogEnabled = false;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {

        // An attribute value of "true" in any letter case skips every check below; a missing
        // attribute parses as false.
        if ( Boolean.parseBoolean( (String) request.getAttribute( "TOTPSucces" ) ) ) {
            super.onAuthenticationSuccess( request, response, authentication );
            return;
        }

        String userIP = RequestUtils.getIP( request );
        String userName = authentication.getName();

        if ( isAuthenticationUserLogEnabled() ) {
            log.info( "Authentication succeeded for [{}] user with [{}] IP address.", userName, userIP );
        }

        // The authentication name is used as the email. With no matching user, all checks and
        // history are skipped and the superclass redirects directly.
        User authenticatedUser = userRepository.findByEmail( userName );

        if ( Objects.nonNull( authenticatedUser ) ) {
            // Last login is saved before the license check, so it is updated even when the license
            // check then redirects away.
            authenticatedUser.setLastLogin( LocalDateTime.now() );

            // save returns the persisted entity, which replaces the local reference used below.
            authenticatedUser = userRepository.save( authenticatedUser );

            // Any exception from the license check ends this login on an error page, or on the
            // license page for an admin; no history row is written on this path.
            try {
                licenseService.checkLicense();
            } catch ( Exception e ) {
                String page = "/license-error";

                if ( SecurityUtils.isCurrentUserAuthenticatedAsAdmin() ) {
                    page = "/license";
                }

                SecurityUtils.authenticateAsUserWithInvalidLicense( request, userName, e.getMessage() );

                getRedirectStrategy().sendRedirect( request, response, page );
                return;
            }

            String userAgent = RequestUtils.getUserAgent( request );

            // The builder starts with SUCCESS; the branches below change the status before
            // building.
            LoginHistory.LoginHistoryBuilder loginHistoryBuilder = LoginHistory.builder().ip( userIP )
                    .userAgent( userAgent )
                    .user( authenticatedUser )
                    .status( LoginHistoryStatus.SUCCESS );

            // If payment is due, an AWAIT_PAYMENT row is saved at once. When processPayment
            // returns true, the user goes to the local payment URL; otherwise login continues, and
            // the same builder, still set to AWAIT_PAYMENT, can save a second row later.
            boolean shouldContinueWithPayment = shouldContinueWithPayment( authenticatedUser );
            if ( shouldContinueWithPayment ) {
                loginHistoryBuilder.status( LoginHistoryStatus.AWAIT_PAYMENT );

                LoginHistory loginHistory = loginHistoryBuilder.build();
                loginHistoryRepository.save( loginHistory );

                boolean processPayment = paymentService.processPayment( authenticatedUser );
                if( processPayment ) {
                    getRedirectStrategy().sendRedirect( request, response, paymentService.getLocalPaymentUrl() );
                    return; // don't call super.onAuthenticationSuccess()
                }
            }            
            
            // TOTP checks are skipped for remember-me logins.
            if ( !SecurityUtils.isRememberMeAuthenticated() ) {            	
                // Case one: TOTP is allowed globally, enabled for the user and a secret is already
                // stored. The user gets only the LOGIN_LOGOUT_TOTP authority and is sent to the
                // code entry page.
                if( !applicationSettingsService.isTotpDisabled() && authenticatedUser.isTotpEnabled()
                                && !StringUtils.isBlank( authenticatedUser.getTotpSecret() ) ) {
                	SecurityUtils.authenticateUserWithTotp( request, userName, authentication, Arrays.asList(new SimpleGrantedAuthority[] {new SimpleGrantedAuthority("LOGIN_LOGOUT_TOTP")}));

                    getRedirectStrategy().sendRedirect( request, response, "/totp-login" );
                    return;
                } else if( (applicationSettingsService.isTotpEnforced() && authenticatedUser.isTotpDisabled())
                		|| (!applicationSettingsService.isTotpDisabled() && authenticatedUser.isTotpEnabled() && StringUtils.isBlank( authenticatedUser.getTotpSecret() )) ) {
                	// Case two: TOTP is enforced globally but off for this user, or TOTP is
                	// allowed and enabled but no secret exists yet. The user gets only
                	// CONFIGURE_TOTP and is sent to set up TOTP; neither TOTP case writes a
                	// history row.
                	SecurityUtils.authenticateUserWithTotp( request, userName, authentication, Arrays.asList(new SimpleGrantedAuthority[] {new SimpleGrantedAuthority("CONFIGURE_TOTP")}));
                		
                	getRedirectStrategy().sendRedirect( request, response, "/totp-configure" );
                    return;
                }
            }

            // A temporary password records TEMPORARY_CREDENTIALS and swaps in an expired-password
            // authentication before redirecting to the reset page.
            boolean requiresPasswordUpdate = authenticatedUser.requiresPasswordUpdate();

            if ( requiresPasswordUpdate ) {
                loginHistoryBuilder.status( LoginHistoryStatus.TEMPORARY_CREDENTIALS );

                LoginHistory loginHistory = loginHistoryBuilder.build();
                loginHistoryRepository.save( loginHistory );

                // authenticate as user with an expired password so that he
                // can access only reset password page
                SecurityUtils.authenticateAsUserWithAnExpiredPassword( request, userName );

                getRedirectStrategy().sendRedirect( request, response, "/reset-expired-password" );
                return; // don't call super.onAuthenticationSuccess()
            }

            // Normal path: the row keeps SUCCESS, or AWAIT_PAYMENT when payment was due but
            // processPayment returned false.
            LoginHistory loginHistory = loginHistoryBuilder.build();
            loginHistoryRepository.save( loginHistory );
        }

        // Reached for users not found by email and for logins that passed every check; the
        // superclass redirects to the saved request or the default URL.
        super.onAuthenticationSuccess( request, response, authentication );
    }

    /**
     * All three conditions must hold: payments enabled, isCurrentUserAuthenticatedOnlyAsUser true,
     * and payment status not paid. Evaluation stops at the first false, so a disabled payment
     * service skips the other two calls.
     */
    boolean shouldContinueWithPayment( User authenticatedUser ) {
        return paymentService.isEnabled() 
            && SecurityUtils.isCurrentUserAuthenticatedOnlyAsUser() 
            && !authenticatedUser.isPaymentStatusPaid();
    }

    @Autowired
    public void setUserRepository( UserRepository userRepository ) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setLoginHistoryRepository( LoginHistoryRepository loginHistoryRepository ) {
        this.loginHistoryRepository = loginHistoryRepository;
    }

    @Autowired
    public void setPaymentService( PaymentService paymentService ) {
        this.paymentService = paymentService;
    }

    @Autowired
    public void setLicenseService( LicenseService licenseService ) {
        this.licenseService = licenseService;
    }
    
    @Autowired
    public void setApplicationSettingsService( ApplicationSettingsService applicationSettingsService ) {
        this.applicationSettingsService = applicationSettingsService;
    }    

    public void setAuthenticationUserLogEnabled( boolean authenticationUserLogEnabled ) {
        this.authenticationUserLogEnabled = authenticationUserLogEnabled;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public LoginHistoryRepository getLoginHistoryRepository() {
        return loginHistoryRepository;
    }

    public PaymentService getPaymentService() {
        return paymentService;
    }

    public ApplicationSettingsService getApplicationSettingsService() {
        return applicationSettingsService;
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public boolean isAuthenticationUserLogEnabled() {
        return authenticationUserLogEnabled;
    }
}
