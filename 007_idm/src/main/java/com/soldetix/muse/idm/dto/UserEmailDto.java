/*
 * Immutable snapshot taken from a user entity in the constructor, so templates and pages read
 * plain values instead of touching the entity.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.User;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;

/**
 * Read-only view of a user for mail templates and pages.
 */
@Getter
public class UserEmailDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private final String email;
	private final String fullName;
	private final String affiliation;
	private final String status;
	private final LocalDate createdAt;
	private final LocalDate expiryAt;

	public UserEmailDto(User user) {
		this.id = user.getId();
		this.email = user.getEmail();
		this.fullName = user.getFullname();
		this.affiliation = user.getAffiliation();
		// String.valueOf turns a null status into the text "null" instead of null; otherwise it
		// uses the status's toString.
		this.status = String.valueOf(user.getStatus());
		this.createdAt = user.getCreatedAt();
		this.expiryAt = user.getExpiryAt();
	}
}
