/*
 * Holds an authenticated user's attributes in an insertion-ordered map that callers read and
 * change directly.
 */
package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user authenticated by the login modules of an authentication group. The modules put the
 * user's attributes into its properties; after a successful login they are copied into the
 * session properties of the web context.
 */
public class AuthenticationSubject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A LinkedHashMap keeps the attributes in the order they were put, so they are copied out in
	 * that same order.
	 */
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/**
	 * @return the live properties map
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}
}
