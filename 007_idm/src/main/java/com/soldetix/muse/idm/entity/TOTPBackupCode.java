/*
 * JPA entity holding one backup code per row, each tied to its owning user; a user with several
 * codes has several rows.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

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
 * A TOTP backup code of a user, stored encrypted.
 */
@Entity
@Table(name = "totp_backup_codes")
@NoArgsConstructor
@Getter
@Setter
public class TOTPBackupCode implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Required column, so a row without a code cannot be saved.
	 */
	@Column(name = "code", nullable = false)
	private String code;

	/**
	 * Lazy many-to-one through user_id; the owner loads only on access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private User user;
}
