/*
 * Carries the outcome of one authentication together with a map of named properties that later
 * steps read back by key. It is Serializable, so stored property values need to be serializable as
 * well to survive serialization.
 */
package com.soldetix.muse.proxy.authentication;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * The result of an authentication: whether the user is authenticated and the properties kept
 * with the authentication (the authenticated subject, the application authentications, the
 * authentication token of the rewritten links, ...).
 */
public class AuthenticationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not authenticated until a constructor or setAuthenticated says otherwise.
	 */
	private boolean authenticated = false;

	/** Hashtable: the properties are shared by the requests of one client session **/
	private Map<String, Object> authenticationProperties = new Hashtable<String, Object>();

	public AuthenticationResult() {
	}

	public AuthenticationResult(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * @return the property stored under the key, or null when there is none
	 */
	public Object getAuthenticationProperty(String key) {
		// A Hashtable throws on a null key, so null is answered here with null instead.
		if (key == null) return null;
		return authenticationProperties.get(key);
	}

	/**
	 * Stores a property; a null value removes the key.
	 */
	public void setAuthenticationProperty(String key, Object value) {
		if (key == null) return;
		// A Hashtable cannot hold null values, so null means removal; setting ("k", null) after
		// ("k", x) leaves no k.
		if (value == null) {
			authenticationProperties.remove(key);
		} else {
			authenticationProperties.put(key, value);
		}
	}
}
