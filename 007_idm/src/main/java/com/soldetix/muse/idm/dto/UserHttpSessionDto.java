/*
 * Builds a serializable view of one user session from a servlet HttpSession, a Spring Security
 * SessionInformation or a Spring Session Session, copying id, last access and expiry data and
 * reading IP and user agent through SessionUtils. Each constructor fills fields only through the
 * public setters, so any field a constructor skips keeps its Java default of null or false. Lombok
 * derives equality and the string form from the fields.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.utils.SessionUtils;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.session.Session;

@ToString
@EqualsAndHashCode
public class UserHttpSessionDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/** Name of the model attribute.  */
	public static final String MODEL_ATTRIBUTE_NAME = "userSessions";
	
	
	/** The identifier of the session.  */
	@Getter
	private String id;
	
	/** The user IP.  */
	@Getter
	private String userIp;
	
	/** The user agent.  */
	@Getter
	private String userAgent;
	
	/** The last accessed time of the session.  */
	@Getter
	private Instant lastAccessedTime;
	
	/** The maximum inactive interval of the session. In other words the session's TTL (time to live).  */
	@Getter
	private Duration maxInactiveInterval;
	
	/** Flag if the session is expired.  */
	@Getter
	private boolean expired;
	
	/** Flag if the session is current session (current session means the session of the requesting user).  */
	@Getter
	private boolean currentSession;

	/**
	 * Treats the given request session as current and not expired, and converts units: last access
	 * millis become an Instant, and max inactive seconds become a Duration, e.g. 1800 becomes
	 * PT30M.
	 */
	public UserHttpSessionDto(HttpSession httpSession) {
		setId(httpSession.getId());
		setUserAgentAndIP(httpSession);
		setLastAccessedTime(Instant.ofEpochMilli(httpSession.getLastAccessedTime()));
		setMaxInactiveInterval(Duration.ofSeconds(httpSession.getMaxInactiveInterval()));
		setExpired(false);
		setCurrentSession(true);
	}
	
	
	/**
	 * Leaves maxInactiveInterval null, and reads IP and user agent only from the requesting
	 * session, so every other listed session keeps them null.
	 */
	public UserHttpSessionDto(SessionInformation sessionInformation, HttpSession httpSession) {
		setId(sessionInformation.getSessionId());
		setExpired(sessionInformation.isExpired());
		setLastAccessedTime(sessionInformation.getLastRequest().toInstant());
		
		// Needs a non-null httpSession; the current flag is true only when both ids are equal.
		final boolean isCurrentSession = sessionInformation.getSessionId().equals(httpSession.getId());
		setCurrentSession(isCurrentSession);
		
		if(isCurrentSession) {
			setUserAgentAndIP(httpSession);
		}
	}
	
	/**
	 * Without a request session to compare against, currentSession stays false.
	 */
	public UserHttpSessionDto(Session session) {
		this(session, null);
	}

	public UserHttpSessionDto(Session session, HttpSession httpSession) {
		setId(session.getId());
		setExpired(session.isExpired());
		setLastAccessedTime(session.getLastAccessedTime());
		
		// A null httpSession leaves currentSession false, while the IP and user agent below are
		// read from the stored session itself for every session.
		if(Objects.nonNull(httpSession)) {
			final boolean isCurrentSession = session.getId().equals(httpSession.getId());
			setCurrentSession(isCurrentSession);
		}
		
		setUserAgentAndIP(session);
	}
	
	private void setUserAgentAndIP(Session session) {
		setUserIp(SessionUtils.getUserIp(session));
		setUserAgent(SessionUtils.getUserAgent(session));
	}
	
	private void setUserAgentAndIP(HttpSession httpSession) {
		setUserIp(SessionUtils.getUserIp(httpSession));
		setUserAgent(SessionUtils.getUserAgent(httpSession));
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setLastAccessedTime(Instant lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public void setMaxInactiveInterval(Duration maxInactiveInterval) {
		this.maxInactiveInterval = maxInactiveInterval;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public void setCurrentSession(boolean currentSession) {
		this.currentSession = currentSession;
	}
}
