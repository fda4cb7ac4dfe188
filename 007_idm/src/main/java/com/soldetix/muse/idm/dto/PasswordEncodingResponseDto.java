/*
 * Immutable reply that echoes the request's algorithm name next to the encoded result; the
 * constructor never copies the plain password.
 */
package com.soldetix.muse.idm.dto;

import lombok.Getter;

/**
 * The encoded password of a {@link PasswordEncodingRequestDto}.
 */
@Getter
public class PasswordEncodingResponseDto {

	private final String algorithm;
	private final String encodedPassword;

	public PasswordEncodingResponseDto(PasswordEncodingRequestDto request, String encodedPassword) {
		this.algorithm = request.getAlgorithm();
		this.encodedPassword = encodedPassword;
	}
}
