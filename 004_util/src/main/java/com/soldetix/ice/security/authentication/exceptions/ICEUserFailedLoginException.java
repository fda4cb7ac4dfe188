/*
 * Extends FailedLoginException, so handlers catching that type still catch this wrong-password
 * case.
 */
package com.soldetix.ice.security.authentication.exceptions;

import javax.security.auth.login.FailedLoginException;

/**
 * The user is known but the password is wrong.
 */
public class ICEUserFailedLoginException extends FailedLoginException {

	private static final long serialVersionUID = 1L;

	public ICEUserFailedLoginException(String message) {
		super(message);
	}
}
