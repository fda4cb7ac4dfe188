package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.UserHttpSessionDto;
import com.soldetix.muse.idm.entity.User;

import java.util.Collection;

import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;

/**
 * Service used for managing the spring security user sessions.
 */
public interface UserSessionService {
    /**
     * Finds all active user sessions from repository and spring security session repository.
     *
     * @param authentication     - the currently logged in user authentication object.
     * @param currentUserSession - the user session to mark as current user session.
     * @return A list of active sessions.
     */
    Collection<UserHttpSessionDto> getAllSessions(Authentication authentication, HttpSession currentUserSession);

    /**
     * Find all user active sessions by the given user.
     *
     * @param user - the user to search for.
     * @return The list of user active sessions.
     */
    Collection<UserHttpSessionDto> getAllSessions(User user);

    /**
     * Finds the number of active sessions for the given user.
     *
     * @param user - the user to search for.
     * @return The number of active sessions.
     */
    long countActiveSessions(User user);

    /**
     * Logouts and deletes the user sessions.
     *
     * @param user       - the user instance to delete for.
     * @param sessionIds - the user session to expire.
     */
    void logoutSessions(User user, Collection<String> sessionIds);
}
