/*
 * Passes each bad-credentials authentication failure event that Spring publishes, unchanged, to
 * LoginAttemptService.loginFailed, so the service can count failed logins.
 */
package com.soldetix.muse.idm.attempt.login.listener;

import com.soldetix.muse.idm.attempt.login.LoginAttemptService;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Component;

@Component
public class LoginAttemptAuthenticationFailureListener implements ApplicationListener<AuthenticationFailureBadCredentialsEvent> {

    private final LoginAttemptService loginAttemptService;

    @Override
    public void onApplicationEvent(AuthenticationFailureBadCredentialsEvent authenticationFailureBadCredentialsEvent) {
        // Only bad-credentials failures reach this method, because the listener's generic type
        // filters out other failure events.
        loginAttemptService.loginFailed(authenticationFailureBadCredentialsEvent);
    }

    public LoginAttemptAuthenticationFailureListener(LoginAttemptService loginAttemptService) {
        this.loginAttemptService = loginAttemptService;
    }
}
