/*
 * Read-side JPA mapping of the session table, so sessions can be queried together with their
 * principal. Timestamps stay as raw numbers, and attributes load lazily from the child table.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Read mapping of the Spring Session JDBC table {@code spring_session}.
 */
@Entity
@Table(name = "spring_session")
@NoArgsConstructor
@Getter
@Setter
public class SpringSession implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Internal row key; sessionId below is the id the client's session carries.
	 */
	@Id
	@Column(name = "primary_id", columnDefinition = "CHAR(36)")
	private String id;

	@Column(name = "session_id", columnDefinition = "CHAR(36)")
	private String sessionId;

	/**
	 * Raw long; the Spring Session JDBC schema stores epoch milliseconds here and in the other
	 * time columns.
	 */
	@Column(name = "creation_time")
	private long creationTime;

	@Column(name = "last_access_time")
	private long lastAccessTime;

	@Column(name = "max_inactive_interval")
	private int maxInactiveInterval;

	@Column(name = "expiry_time")
	private long expiryTime;

	/**
	 * A name longer than 100 characters does not fit this column.
	 */
	@Column(name = "principal_name", length = 100)
	private String principalName;

	/**
	 * Mapped by the attribute entity's session field and loaded only when accessed.
	 */
	@OneToMany(mappedBy = "session", fetch = FetchType.LAZY)
	private Set<SpringSessionAttribute> attributes;
}
