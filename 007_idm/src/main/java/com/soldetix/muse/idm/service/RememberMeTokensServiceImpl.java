/*
 * Manages persistent remember-me tokens stored through PersistentLoginsRepository, keyed by
 * username and series. Counting and listing look tokens up by principal name, using the user's
 * email as that name. Deleting a token also logs out the session recorded on it: the session
 * registry's entry is expired, then the stored Spring Session is deleted. The class-level
 * transaction covers each delete loop.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.PersistentLogins;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
@Log4j2
public class RememberMeTokensServiceImpl implements RememberMeTokensService {

	/**
	 * Holds the token rows, each with a series, a username and the session ID it was issued in.
	 */
	private final PersistentLoginsRepository persistentLoginsRepository;

	/**
	 * Used to expire the live in-memory session tied to a token.
	 */
	private final SessionRegistry sessionRegistry;

	/**
	 * Used to remove the persisted session record by ID.
	 */
	private final FindByIndexNameSessionRepository<? extends Session> sessionRepository;

	@Override
	public long countRememberMeTokens(User user) {

		// A null user has no tokens, so the method returns 0 without querying.
		if (Objects.isNull(user)) {
			return 0;
		}

		String principalName = user.getEmail();

		return persistentLoginsRepository.countByUsername(principalName);
	}

	@Override
	public List<PersistentLogins> getAllUserTokens(String principalName) {
		return persistentLoginsRepository.findByUsername(principalName);
	}

	@Override
	public void deleteTokens(List<String> selectedSeriesCollection) {

		// A null or empty list does nothing.
		if (CollectionUtils.isNotEmpty(selectedSeriesCollection)) {
			for (String series : selectedSeriesCollection) {
				log.debug("Delete [{}] token series.", series);

				// search token
				PersistentLogins token = persistentLoginsRepository.findBySeries(series);
				// Series with no stored token are skipped, so unknown or already deleted series
				// cause no error and no logout.
				if (token != null) {
					// remove token
					persistentLoginsRepository.deleteBySeries(series);

					// logout active session
					logoutSession(token.getSessionID());
				}

			}
		}
	}

	/**
	 * Package-private helper called only from deleteTokens after a token row is removed.
	 */
	void logoutSession(String sessionID) {
		// The finally block deletes the stored session even if the registry lookup or expiry
		// throws.
		try {
			// retrieve session information
			SessionInformation sessionInformation = sessionRegistry.getSessionInformation(sessionID);

			// The registry may not know the session, for example if it is not active in this node,
			// so expiry is skipped when no information is found.
			if (Objects.nonNull(sessionInformation)) {
				// invalidate the active session
				sessionInformation.expireNow();
			}

			log.debug("Logout [{}] session ID.", sessionID);
		} finally {
			// invalidate the session
			sessionRepository.deleteById(sessionID);
		}
	}

}
