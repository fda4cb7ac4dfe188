/*
 * Unchecked exception whose message is the token passed to its constructor.
 */
package com.soldetix.muse.idm.exceptions;

public class TokenAlreadyUsedException extends RuntimeException {

	private static final long serialVersionUID = -1125253745324512156L;

	public TokenAlreadyUsedException( String token ) {
		super( token );
	}
}
