package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.SessionSearchDto;
import com.soldetix.muse.idm.entity.SpringSession;

import java.util.Collection;

import org.springframework.data.domain.Page;

/**
 * The implementation treats a blank or null principal name as having no sessions. It returns an
 * empty collection and a zero count without querying.
 */
public interface SpringSessionService {

	/**
	 * Retrieve all available sessions for given principal name.
	 *
	 * @param principalName principal name, not null.
	 * @return user's sessions.
	 */
	Collection<SpringSession> getAllSessions(String principalName);

	/**
	 * Find all sessions by given search criteria.
	 *
	 * @param sessionSearchDto session search criteria, optional.
	 * @return found sessions.
	 */
	Page<SpringSession> findAll(SessionSearchDto sessionSearchDto);

	/**
	 * Number of active non expired sessions for given principal.
	 *
	 * @param principalName {@link String} principal name.
	 * @return number of active non expired sessions for given principal.
	 */
	long countActiveSessions(String principalName);

	/**
	 * Delete all expired sessions with null principal name.
	 *
	 * @return number of deleted sessions.
	 */
	long purgeExpiredSessionsWithNullPrincipalName();

	/**
	 * Delete session by session ID.
	 *
	 * @param sessionID {@link String} session ID, not null.
	 */
	void deleteBySessionID(String sessionID);
}
