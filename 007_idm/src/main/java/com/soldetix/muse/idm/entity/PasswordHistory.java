/*
 * JPA entity recording one previous encoded password per user. Each row links lazily to its owner
 * and stamps its own creation time, so a user's history can be ordered by createdAt.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One former (encoded) password of a user and when it was set.
 */
@Entity
@Table(name = "password_history")
@NoArgsConstructor
@Getter
@Setter
public class PasswordHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "password", nullable = false)
	private String password;

	@Column(name = "created_at", nullable = false)
	private LocalDateTime createdAt = LocalDateTime.now();

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private User user;

	/**
	 * Captures the user's current encoded password, so it must be called before the new password
	 * is set on the user. Called afterwards, it would record the new password instead of the old
	 * one.
	 */
	public PasswordHistory(User user) {
		this.user = user;
		this.password = user.getPassword();
	}
}
