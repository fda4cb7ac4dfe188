/*
 * Lists, counts and ends the logged-in sessions of a user. It reads them from two places: the
 * stored session rows behind SpringSessionService, and the indexed Spring Session repository,
 * where sessions are found by principal name. Per-user lookups use the user's email as the
 * principal name and drop expired sessions through getActiveSessions, which both the User-based
 * listing and logoutSessions rely on. Ending one session touches three stores in turn: the Spring
 * Security registry entry is expired, then the repository session and the persistent-login rows
 * for that ID are deleted.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.UserHttpSessionDto;
import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserSessionServiceImpl implements UserSessionService {

	private static final Logger log = LogManager.getLogger(UserSessionServiceImpl.class);

	/**
	 * Spring Security's view of sessions; its entry for a session is marked expired on logout.
	 */
	private final SessionRegistry sessionRegistry;
	private final SpringSessionService springSessionService;
	/**
	 * Holds persistent-login rows keyed by session ID, which are removed together with the
	 * session.
	 */
	private final PersistentLoginsRepository persistentLoginsRepository;
	private final FindByIndexNameSessionRepository<? extends Session> sessionRepository;

	@Override
	public Collection<UserHttpSessionDto> getAllSessions(final Authentication authentication, final HttpSession httpSession) {
		// Stored rows are looked up by the authentication name; if there are none, the caller
		// still sees its own current HttpSession as a single entry.
		final Collection<SpringSession> sessions = this.springSessionService.getAllSessions(authentication.getName());
		if (CollectionUtils.isEmpty(sessions)) {
			return Arrays.asList(new UserHttpSessionDto(httpSession));
		}
		// Each stored row is resolved to a repository session by its ID, and the current
		// HttpSession is passed along with it into every DTO.
		return sessions.stream()
				.map(SpringSession::getSessionId)
				.map(this.sessionRepository::findById)
				.map(session -> new UserHttpSessionDto(session, httpSession))
				.collect(Collectors.toList());
	}

	@Override
	public Collection<UserHttpSessionDto> getAllSessions(final User user) {
		if (Objects.isNull(user)) {
			return com.soldetix.muse.idm.utils.CollectionUtils.unmodifiableEmptyList();
		}
		// Only non-expired sessions found under the user's email are listed.
		final Collection<? extends Session> userSessions = this.getActiveSessions(user);
		return userSessions.stream()
				.map(UserHttpSessionDto::new)
				.collect(Collectors.toList());
	}

	@Override
	public long countActiveSessions(final User user) {
		if (Objects.isNull(user)) {
			return 0;
		}
		final String principalName = user.getEmail();
		return this.springSessionService.countActiveSessions(principalName);
	}

	@Override
	public void logoutSessions(final User user, final Collection<String> sessionIds) {
		// There is nothing to do without a user or without requested IDs.
		if (Objects.isNull(user) || CollectionUtils.isEmpty(sessionIds)) {
			return;
		}
		final Collection<? extends Session> userSessions = this.getActiveSessions(user);
		if (CollectionUtils.isEmpty(userSessions)) {
			return;
		}
		// The loop runs over the user's own sessions, not over the requested IDs, so an ID that
		// belongs to another user or to an expired session is ignored, and a duplicate ID is ended
		// once. Example: user sessions {a, b} and requested {b, c} end only b.
		userSessions.stream()
				.map(Session::getId)
				.filter(sessionIds::contains)
				.forEach(this::logoutSession);
	}

	Collection<? extends Session> getActiveSessions(final User user) {
		if (Objects.isNull(user)) {
			return com.soldetix.muse.idm.utils.CollectionUtils.unmodifiableEmptyList();
		}
		final String principalName = user.getEmail();
		if (StringUtils.isBlank(principalName)) {
			return com.soldetix.muse.idm.utils.CollectionUtils.unmodifiableEmptyList();
		}
		// The result is keyed by session ID; only the session values are used.
		final Map<String, ? extends Session> foundPrincipalSessions = this.sessionRepository.findByPrincipalName(principalName);
		if (MapUtils.isEmpty(foundPrincipalSessions)) {
			return com.soldetix.muse.idm.utils.CollectionUtils.unmodifiableEmptyList();
		}
		// Sessions still held by the repository but already expired are dropped here.
		return foundPrincipalSessions.values().stream()
				.filter(session -> !session.isExpired())
				.collect(Collectors.toList());
	}

	void logoutSession(final String sessionId) {
		try {
			// The registry may have no entry for the ID, in which case only the deletions below
			// take effect.
			final SessionInformation sessionInformation = this.sessionRegistry.getSessionInformation(sessionId);
			if (Objects.nonNull(sessionInformation)) {
				sessionInformation.expireNow();
			}
			log.debug("Logout [{}] session ID.", sessionId);
		} finally {
			// Because these run in a finally block, the session and its persistent-login rows are
			// deleted whether or not the registry step succeeds or throws.
			this.sessionRepository.deleteById(sessionId);
			this.persistentLoginsRepository.deleteBySessionID(sessionId);
		}
	}

	public UserSessionServiceImpl(SessionRegistry sessionRegistry, SpringSessionService springSessionService,
								  PersistentLoginsRepository persistentLoginsRepository, FindByIndexNameSessionRepository<? extends Session> sessionRepository) {
		this.sessionRegistry = sessionRegistry;
		this.springSessionService = springSessionService;
		this.persistentLoginsRepository = persistentLoginsRepository;
		this.sessionRepository = sessionRepository;
	}
}
