/*
 * Holds the names of the email and password request parameters; the class cannot be instantiated.
 */
package com.soldetix.muse.idm.constants;

public final class RequestParameters {
	public static final String EMAIL_PARAMETER = "email";
	public static final String PASSWORD_PARAMETER = "password";

	private RequestParameters() {
		throw new IllegalStateException();
	}
}
