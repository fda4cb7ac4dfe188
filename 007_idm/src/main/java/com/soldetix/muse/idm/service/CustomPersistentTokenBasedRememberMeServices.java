/*
 * Extends Spring Security's persistent-token remember-me so that each stored token also records
 * the HTTP session id, user agent and IP address of the request. The PersistentTokenRepository
 * callbacks receive no request. So the overriding entry points put the current request in a
 * thread-local while the superclass call runs, and clear it in a finally block. TokenRepository
 * reads it from there. At password login, onLoginSuccess creates no token for users who still face
 * a TOTP step, and onTOTPLoginSuccess later issues it through the same issueToken path.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.PersistentLogins;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Remember-me through the {@code persistent_logins} table, each token with the session, user agent
 * and IP it was issued or last used for. When a TOTP step follows the password step, the token is
 * issued only once the TOTP step passed ({@link #onTOTPLoginSuccess}).
 */
public class CustomPersistentTokenBasedRememberMeServices extends PersistentTokenBasedRememberMeServices {

    /** The request being handled, for the token repository, which gets no request. */
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private final UserRepository userRepository;
    private final ApplicationSettingsService applicationSettingsService;

    public CustomPersistentTokenBasedRememberMeServices(String key, UserDetailsService userDetailsService,
            PersistentLoginsRepository persistentLoginsRepository, UserRepository userRepository,
            ApplicationSettingsService applicationSettingsService, TransactionTemplate transactionTemplate) {
        // TokenRepository is nested so that it can read CURRENT_REQUEST; the transaction template
        // goes only to it, where removeUserTokens uses it.
        super(key, userDetailsService, new TokenRepository(persistentLoginsRepository, transactionTemplate));
        this.userRepository = userRepository;
        this.applicationSettingsService = applicationSettingsService;
    }

    @Override
    protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
        // The superclass calls getTokenForSeries and, for a valid cookie, updateToken, which reads
        // this request to store the new session id.
        CURRENT_REQUEST.set(request);
        try {
            return super.processAutoLoginCookie(cookieTokens, request, response);
        } finally {
            // Removed in finally so a pooled thread never carries this request into an unrelated
            // later call, even when the superclass throws on an invalid cookie.
            CURRENT_REQUEST.remove();
        }
    }

    /**
     * At the password step: no token when a TOTP step follows.
     */
    @Override
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
        // The authentication name is looked up as an email; when no user is found, a token is
        // issued as usual.
        User user = userRepository.findByEmail(successfulAuthentication.getName());
        // A TOTP step follows unless TOTP is disabled globally, and then only if the user enabled
        // it or the settings enforce it; e.g. disabled false, enforced true and a user without
        // TOTP still returns here with no token.
        if (Objects.nonNull(user) && !applicationSettingsService.isTotpDisabled()
                && (user.isTotpEnabled() || applicationSettingsService.isTotpEnforced())) {
            return;
        }
        issueToken(request, response, successfulAuthentication);
    }

    /**
     * Issues the token once the TOTP step passed.
     */
    public void onTOTPLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
        // The caller must have already checked the TOTP code; no setting is checked again here.
        issueToken(request, response, successfulAuthentication);
    }

    private void issueToken(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
        // The superclass generates the series and token, calls createNewToken, which reads this
        // request, and then writes the cookie.
        CURRENT_REQUEST.set(request);
        try {
            super.onLoginSuccess(request, response, successfulAuthentication);
        } finally {
            CURRENT_REQUEST.remove();
        }
    }

    /**
     * Token rows of {@code persistent_logins}, through the JPA repository.
     */
    static class TokenRepository implements PersistentTokenRepository {

        private final PersistentLoginsRepository repository;
        private final TransactionTemplate transactionTemplate;

        TokenRepository(PersistentLoginsRepository repository, TransactionTemplate transactionTemplate) {
            this.repository = repository;
            this.transactionTemplate = transactionTemplate;
        }

        @Override
        public void createNewToken(PersistentRememberMeToken token) {
            // Null when createNewToken is reached outside issueToken; the user agent and IP are
            // then stored as null.
            HttpServletRequest request = CURRENT_REQUEST.get();
            repository.save(new PersistentLogins(token.getUsername(), token.getSeries(), token.getTokenValue(),
                    toLocalDateTime(token.getDate()), sessionId(request),
                    request == null ? null : RequestUtils.getUserAgent(request),
                    request == null ? null : RequestUtils.getIP(request)));
        }

        @Override
        public void updateToken(String series, String tokenValue, Date lastUsed) {
            // Only the token value, last-used time and session id change; the user agent and IP
            // keep the values stored at creation.
            repository.updateBySeries(tokenValue, toLocalDateTime(lastUsed), sessionId(CURRENT_REQUEST.get()), series);
        }

        @Override
        public PersistentRememberMeToken getTokenForSeries(String seriesId) {
            PersistentLogins login = repository.findBySeries(seriesId);
            if (Objects.isNull(login)) {
                // Null tells the superclass that the series is unknown, so the cookie is rejected.
                return null;
            }
            return new PersistentRememberMeToken(login.getUsername(), login.getSeries(), login.getToken(),
                    Date.from(login.getLast_used().atZone(ZoneId.systemDefault()).toInstant()));
        }

        @Override
        public void removeUserTokens(String username) {
            // Run through the template so the delete executes inside a transaction of its own; the
            // superclass calls this on logout and when it detects cookie theft.
            transactionTemplate.executeWithoutResult(status -> repository.deleteByUsername(username));
        }

        private static String sessionId(HttpServletRequest request) {
            // getSession(true) creates a session if the request has none, so a bound request
            // always yields a real id; without a request the stored id is empty.
            return request == null ? "" : request.getSession(true).getId();
        }

        private static LocalDateTime toLocalDateTime(Date date) {
            // Converted in the JVM default zone, and read back with the same zone in
            // getTokenForSeries, so the round trip keeps the instant only while the server zone
            // stays the same.
            return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        }
    }
}
