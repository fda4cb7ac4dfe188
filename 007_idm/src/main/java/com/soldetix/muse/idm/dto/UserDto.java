/*
 * Bindable registration form: Bean Validation requires every text field except affiliation.
 * fillDefaultAttributesValues merges descriptor defaults into the attribute map without overriding
 * values the user entered.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.descriptor.AttributeDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The fields a user fills in to register: name, affiliation, e-mail, password and custom attributes.
 */
@Getter
@Setter
@NoArgsConstructor
public class UserDto implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotBlank
	private String fullName;
	private String affiliation;
	@NotBlank
	private String email;
	@NotBlank
	private String confirmEmail;
	@NotBlank
	private String newPassword;
	@NotBlank
	private String confirmPassword;

	/**
	 * Starts as an empty map so binding and defaulting can add entries directly.
	 */
	private Map<String, String> attributes = new HashMap<>();

	/**
	 * Puts each descriptor's default value into the attributes not already given.
	 */
	public void fillDefaultAttributesValues(UserAttributesDescriptor userAttributesDescriptor) {
		// A missing descriptor or descriptor list leaves the attributes unchanged.
		if (Objects.isNull(userAttributesDescriptor) || Objects.isNull(userAttributesDescriptor.getDescriptors())) {
			return;
		}
		// The setter may have replaced the map with null, so it is recreated before filling.
		if (Objects.isNull(this.attributes)) {
			this.attributes = new HashMap<>();
		}
		for (AttributeDescriptor descriptor : userAttributesDescriptor.getDescriptors()) {
			if (Objects.nonNull(descriptor) && Objects.nonNull(descriptor.getDefaultValue())) {
				// putIfAbsent keeps user input: with attributes {country=FR} and a default
				// country=US, the value stays FR, while an unset key receives its default. A key
				// already mapped to null also counts as absent and is filled.
				this.attributes.putIfAbsent(descriptor.getName(), descriptor.getDefaultValue());
			}
		}
	}
}
