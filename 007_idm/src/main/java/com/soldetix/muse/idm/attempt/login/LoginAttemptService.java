/*
 * Connects Spring Security authentication events to the login attempt store, but only while the
 * login config is enabled. A bad-credentials event adds a failure for a LoginAttemptModel of
 * username and remote address, and a success event removes that key. isBlocked builds the same
 * kind of key from the request and the given username and checks it against maxAttempts. When the
 * config is disabled, events are ignored and isBlocked returns false.
 */
package com.soldetix.muse.idm.attempt.login;

import com.soldetix.muse.idm.utils.RequestUtils;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LoginAttemptService {

    private final LoginAttemptConfig loginAttemptConfig;

    private final LoginAttemptRepository loginAttemptRepository;

    public void loginSucceeded(AuthenticationSuccessEvent authenticationSuccessEvent) {
        if (loginAttemptConfig.isEnabled()) {
            Authentication authentication = authenticationSuccessEvent.getAuthentication();
            // Only events that yield a key are recorded; see getLoginAttempt.
            getLoginAttempt(authentication).ifPresent(loginAttemptRepository::succeeded);
        }
    }

    public void loginFailed(AuthenticationFailureBadCredentialsEvent authenticationFailureBadCredentialsEvent) {
        if (loginAttemptConfig.isEnabled()) {
            Authentication authentication = authenticationFailureBadCredentialsEvent.getAuthentication();
            getLoginAttempt(authentication).ifPresent(loginAttemptRepository::failed);
        }
    }

    /**
     * The address here comes from RequestUtils.getIP, while events use
     * WebAuthenticationDetails.getRemoteAddress. Both must produce the same string for this check
     * to find the counter the failures built up.
     */
    public boolean isBlocked(HttpServletRequest request, String username) {
        if (loginAttemptConfig.isEnabled()) {
            String ip = RequestUtils.getIP(request);
            LoginAttemptModel loginAttempt = new LoginAttemptModel(username, ip);
            return loginAttemptRepository.isBlocked(loginAttempt);
        }
        return false;
    }

    private Optional<LoginAttemptModel> getLoginAttempt(Authentication authentication) {
        // A null authentication, or details of any other type, gives an empty result, so that
        // event changes no counter.
        if ( Objects.nonNull(authentication) && authentication.getDetails() instanceof WebAuthenticationDetails ) {
            WebAuthenticationDetails webAuthenticationDetails = (WebAuthenticationDetails) authentication.getDetails();
            String userName = authentication.getName();
            String remoteAddress = webAuthenticationDetails.getRemoteAddress();
            return Optional.of(new LoginAttemptModel(userName, remoteAddress));
        }
        return Optional.empty();
    }
}
