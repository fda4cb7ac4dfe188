/*
 * A checked exception carrying only a message about a password-recovery request.
 */
package com.soldetix.ice.security.authentication;

/**
 * Tells what happened when a user asked for a lost password; set as the cause of the login
 * exception.
 */
public class ICELoginRecoveryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ICELoginRecoveryException(String message) {
		super(message);
	}
}
