/*
 * Immutable reply that echoes the requested code and arguments next to the resolved message and
 * the given locale.
 */
package com.soldetix.muse.idm.dto;

import java.util.Locale;

import lombok.Getter;

/**
 * The message found for a {@link LocalizationDto}.
 */
@Getter
public class LocaleResponseDto {

	private final String locale;
	private final String code;
	private final Object[] args;
	private final String message;

	public LocaleResponseDto(Locale locale, String message, LocalizationDto localizationDto) {
		// Stored as Locale.toString(), e.g. "en_US", so a null locale throws a
		// NullPointerException here.
		this.locale = locale.toString();
		this.code = localizationDto.getCode();
		this.args = localizationDto.getArgs();
		this.message = message;
	}
}
