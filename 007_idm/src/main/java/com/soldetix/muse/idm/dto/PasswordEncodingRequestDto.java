/*
 * Mutable bindable pair of an algorithm name and a plain password; neither field has a validation
 * constraint.
 */
package com.soldetix.muse.idm.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A password to encode with the named algorithm.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordEncodingRequestDto {

	private String algorithm;
	private String password;
}
