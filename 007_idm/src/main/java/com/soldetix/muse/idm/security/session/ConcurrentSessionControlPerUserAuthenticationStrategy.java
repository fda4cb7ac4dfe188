/*
 * Limits how many sessions one user may hold at the same time and, once the limit is reached,
 * either rejects the new login or expires the user's least recently used sessions. Spring's parent
 * strategy asks getMaximumSessionsForThisUser for the limit and calls allowableSessionsExceeded
 * when the registry already holds too many sessions. The limit is read from the authenticated
 * principal first and otherwise from the value given to setMaximumSessions. Both settings are kept
 * in this class's own fields, because the overridden setters store them here and do not call the
 * parent's setters.
 */
package com.soldetix.muse.idm.security.session;

import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.security.UserPrincipal;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.util.Assert;

public class ConcurrentSessionControlPerUserAuthenticationStrategy extends ConcurrentSessionControlAuthenticationStrategy {

    private static final Logger log = LogManager.getLogger(ConcurrentSessionControlPerUserAuthenticationStrategy.class);
    /**
     * -1 means no limit. The default is also -1, so a user with no usable limit of their own is
     * uncapped until setMaximumSessions gets a positive value.
     */
    private static final int UNLIMITED_CONCURRENT_SESSIONS = -1;
    private static final int DEFAULT_MAXIMUM_CONCURRENT_SESSIONS = -1;

    private boolean exceptionIfMaximumExceeded = false;
    private int maximumSessions = DEFAULT_MAXIMUM_CONCURRENT_SESSIONS;

    public ConcurrentSessionControlPerUserAuthenticationStrategy(final SessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    protected void allowableSessionsExceeded(final List<SessionInformation> sessions,
                                             final int allowableSessions,
                                             final SessionRegistry registry)
            throws SessionAuthenticationException {
        // A null list is rejected as well, because there are no sessions that could be expired to
        // make room.
        if (exceptionIfMaximumExceeded || Objects.isNull(sessions)) {
            final String defaultMessageFormat = "Maximum sessions of {0} for this user exceeded.";
            // The message is looked up under the parent's key in the inherited message source. If
            // the key is missing, the default format is used with {0} filled by the limit.
            final String message = messages.getMessage("ConcurrentSessionControlAuthenticationStrategy.exceededAllowed",
                    new Object[]{allowableSessions},
                    defaultMessageFormat);
            log.warn(defaultMessageFormat, allowableSessions);
            throw new SessionAuthenticationException(message);
        }
        expireOldestSessions(sessions, allowableSessions);
    }

    /**
     * Sorts the sessions by last request, oldest first, and expires just enough of them that the
     * new session fits. For example, with 5 sessions and a limit of 3, 5 - 3 + 1 = 3 are expired,
     * leaving 2 plus the new one. The list must hold at least allowableSessions - 1 entries, or
     * subList gets a negative end and throws.
     */
    void expireOldestSessions(final List<SessionInformation> sessions,
                              final int allowableSessions) {
        if (CollectionUtils.isEmpty(sessions)) {
            return;
        }
        // Sorts the caller's list in place.
        sessions.sort(Comparator.comparing(SessionInformation::getLastRequest));
        final int maximumSessionsExceededBy = sessions.size() - allowableSessions + 1;
        final List<SessionInformation> sessionsToBeExpired = sessions.subList(0, maximumSessionsExceededBy);
        for (SessionInformation session : sessionsToBeExpired) {
            session.expireNow();
        }
    }

    /**
     * Checks run in order: a super admin, then a principal awaiting payment, both get -1. Next,
     * the principal's own value is used if it is -1 or positive. A value of 0 or any other
     * negative value, or a missing principal, falls back to maximumSessions.
     */
    @Override
    protected int getMaximumSessionsForThisUser(final Authentication authentication) {
        if (SecurityUtils.isSuperAdmin(authentication)) {
            return UNLIMITED_CONCURRENT_SESSIONS;
        }
        final Optional<UserPrincipal> userPrincipalOptional = SecurityUtils.getUserPrincipal(authentication);
        if (userPrincipalOptional.isPresent()) {
            final UserPrincipal userPrincipal = userPrincipalOptional.get();
            if (userPrincipal.awaitPayment()) {
                return UNLIMITED_CONCURRENT_SESSIONS;
            }
            final int maximumConcurrentSessions = userPrincipal.getMaximumConcurrentSessions();
            if (maximumConcurrentSessions == UNLIMITED_CONCURRENT_SESSIONS || maximumConcurrentSessions > 0) {
                log.info("There were found {} maximum concurrent sessions set for {} user.", maximumConcurrentSessions, userPrincipal.getUsername());
                return maximumConcurrentSessions;
            }
        }
        return maximumSessions;
    }

    @Override
    public void setMaximumSessions(int maximumSessions) {
        // Every non-positive value, 0 included, is mapped to unlimited rather than rejected;
        // setMaximumSessions(0) stores -1.
        if (maximumSessions <= 0) {
            maximumSessions = UNLIMITED_CONCURRENT_SESSIONS;
        }
        Assert.isTrue(maximumSessions != 0, "Maximum sessions must be either -1 to allow unlimited logins, or a positive integer to specify a maximum");
        this.maximumSessions = maximumSessions;
    }

    @Override
    public void setExceptionIfMaximumExceeded(boolean exceptionIfMaximumExceeded) {
        this.exceptionIfMaximumExceeded = exceptionIfMaximumExceeded;
    }
}
