/*
 * A serializable principal identified by its name alone; it never equals an ICEGroupPrincipal of
 * the same name, because equals requires an ICEUserPrincipal.
 */
package com.soldetix.ice.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user of an authenticated subject.
 */
public class ICEUserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ICEUserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		// A null name makes this throw.
		return (o instanceof ICEUserPrincipal) && name.equals(((ICEUserPrincipal) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
