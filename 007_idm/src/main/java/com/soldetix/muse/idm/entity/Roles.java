/*
 * Each constant pairs with a ROLE_-prefixed name, which matches Spring Security's default prefix
 * for hasRole checks.
 */
package com.soldetix.muse.idm.entity;

/**
 * The roles known to the application; the role name is the authority stored in {@code roles.name}.
 */
public enum Roles {
	USER("ROLE_USER"),
	ADMIN("ROLE_ADMIN"),
	SUPER_ADMIN("ROLE_SUPER_ADMIN");

	private final String roleName;

	Roles(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}
}
