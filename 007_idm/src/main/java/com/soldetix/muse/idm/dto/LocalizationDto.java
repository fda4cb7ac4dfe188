/*
 * Bindable request in which locale and code must be non-blank, while args is optional and may be
 * null.
 */
package com.soldetix.muse.idm.dto;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A request for one message of the bundle in a locale, with its arguments.
 */
@Getter
@Setter
@NoArgsConstructor
public class LocalizationDto {

	@NotBlank
	private String locale;
	@NotBlank
	private String code;
	private Object[] args;
}
