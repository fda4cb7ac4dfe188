/*
 * Serializable snapshot of a role's id, name and description. Its equality covers all three
 * fields, unlike the entity, whose equality uses only the name.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.Role;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A role as shown in the forms.
 */
@Getter
@NoArgsConstructor
@EqualsAndHashCode
public class RoleDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String description;

	/**
	 * Copies plain values only and leaves the entity's lazy users collection untouched.
	 */
	public RoleDto(Role role) {
		this.id = role.getId();
		this.name = role.getName();
		this.description = role.getDescription();
	}
}
