/*
 * Immutable view that joins a live Spring Session with its JDBC row. Timing and expiry come from
 * the session, the principal comes from the stored row, and client IP and agent are read through
 * SessionUtils.
 */
package com.soldetix.muse.idm.entity;

import com.soldetix.muse.idm.utils.SessionUtils;

import java.time.Duration;
import java.time.Instant;

import lombok.Getter;

import org.springframework.session.Session;

/**
 * One row of the administrator's sessions page: a live session with its stored principal.
 */
@Getter
public class HTTPSession {

	private final String id;
	private final String principalName;
	private final Instant creationTime;
	private final Instant lastAccessedTime;
	private final Duration maxInactiveInterval;
	private final boolean expired;
	private final String userIp;
	private final String userAgent;

	/**
	 * Both arguments must be non-null and describe the same session. Values are copied once, so
	 * later changes to the session are not reflected.
	 */
	public HTTPSession(Session session, SpringSession springSession) {
		this.id = session.getId();
		this.principalName = springSession.getPrincipalName();
		this.creationTime = session.getCreationTime();
		this.lastAccessedTime = session.getLastAccessedTime();
		this.maxInactiveInterval = session.getMaxInactiveInterval();
		this.expired = session.isExpired();
		this.userIp = SessionUtils.getUserIp(session);
		this.userAgent = SessionUtils.getUserAgent(session);
	}
}
