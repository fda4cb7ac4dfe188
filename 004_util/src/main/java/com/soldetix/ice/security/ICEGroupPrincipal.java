package com.soldetix.ice.security;

import java.security.Principal;

/**
 * A group of an authenticated subject.
 */
public class ICEGroupPrincipal implements Principal {

	private final String name;

	public ICEGroupPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		return (o instanceof ICEGroupPrincipal) && name.equals(((ICEGroupPrincipal) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
