/*
 * Bindable form that implements PasswordUpdateDto; validation requires both password fields to be
 * non-blank.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The form to replace an expired (or temporary) password of the signed-in user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ResetExpiredPasswordDto implements PasswordUpdateDto, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Has no constraint, so the bound value may be empty or null.
	 */
	private String email;
	@NotBlank
	private String newPassword;
	@NotBlank
	private String confirmPassword;
}
