/*
 * DataNotFoundException subtype carrying a message, so catching DataNotFoundException also catches
 * it.
 */
package com.soldetix.muse.idm.exceptions;

public class TokenNotFoundException extends DataNotFoundException {

	private static final long serialVersionUID = -1125253745324512156L;
	
	public TokenNotFoundException( String message ) {
		super( message );
	}
}
