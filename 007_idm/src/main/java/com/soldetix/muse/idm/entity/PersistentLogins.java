/*
 * JPA entity for one remembered-login record keyed by series, holding the username, token,
 * last-use time, session id and client details. Every column is marked not updatable, so changes
 * to a loaded instance are never written back, and a new value needs a new row.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The {@link PersistentLogins} entity model containing information used to
 * identify the session of a user.
 */
@Entity
@Table(name = "persistent_logins")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PersistentLogins implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotNull
	@Column(name = "username", updatable = false)
	private String username;
	
	@Id
	@NotNull
	@Column(name = "series", updatable = false)
	private String series;

	@NotNull
	@Column(name = "token", updatable = false)
	private String token;

	@NotNull
	@Column(name = "last_used", updatable = false, nullable = false)
	private LocalDateTime last_used;
	
	@NotNull
	@Column(name = "session_id", updatable = false)
	private String sessionID;

	@Column(name = "user_agent", updatable = false)
	private String userAgent;

	@Column(name = "user_ip", updatable = false)
	private String userIP;

}
