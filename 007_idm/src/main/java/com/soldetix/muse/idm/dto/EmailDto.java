/*
 * Single-field bindable form; validation requires the e-mail to be both non-blank and a
 * syntactically valid address.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The lost-password form: the e-mail of the account.
 */
@Getter
@Setter
@NoArgsConstructor
public class EmailDto implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotBlank
	@Email
	private String email;
}
