/*
 * Passes each successful authentication event that Spring publishes to
 * LoginAttemptService.loginSucceeded, so the service sees successes as well as failures.
 */
package com.soldetix.muse.idm.attempt.login.listener;

import com.soldetix.muse.idm.attempt.login.LoginAttemptService;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

@Component
public class LoginAttemptAuthenticationSuccessEventListener implements ApplicationListener<AuthenticationSuccessEvent> {

    private final LoginAttemptService loginAttemptService;

    @Override
    public void onApplicationEvent(AuthenticationSuccessEvent authenticationSuccessEvent) {
        // The whole event is passed, leaving it to the service to pull out the details it tracks.
        loginAttemptService.loginSucceeded(authenticationSuccessEvent);
    }

    public LoginAttemptAuthenticationSuccessEventListener(LoginAttemptService loginAttemptService) {
        this.loginAttemptService = loginAttemptService;
    }
}
