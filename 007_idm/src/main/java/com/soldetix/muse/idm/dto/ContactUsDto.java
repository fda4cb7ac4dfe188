/*
 * Bean Validation rejects the form unless every field is non-blank; Lombok supplies the accessors
 * and the no-argument constructor needed for binding.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The contact-us form; the whole object is the {@code contactUs} model of the mail.
 */
@Getter
@Setter
@NoArgsConstructor
public class ContactUsDto implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotBlank
	private String name;
	@NotBlank
	@Email
	private String email;
	@NotBlank
	private String subject;
	@NotBlank
	private String message;
}
