/*
 * Unchecked exception carrying a message; the token and user not-found exceptions extend it.
 */
package com.soldetix.muse.idm.exceptions;

public class DataNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public DataNotFoundException( String message ) {
		super( message );
	}
}
