/*
 * Holds one-time-password data: the secret, the entered code and the seconds since generation.
 */
package com.soldetix.muse.idm.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TOTPDto {

	public static final String MODEL_ATTRIBUTE_NAME = "totpDTO";

	/**
	 * The secret is left out of JSON when null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String secret;

	private String password;

	private int secFromGeneration;

	/**
	 * Kept out of JSON in both directions.
	 */
	@JsonIgnore
	private String userPassword;

	@JsonIgnore
	private boolean useBackupCode;
}
