/*
 * Unchecked exception that only passes its message to RuntimeException, adding no state.
 */
package com.soldetix.muse.idm.exceptions;

public class ExpiredTokenException extends RuntimeException {

	private static final long serialVersionUID = 479002142532958280L;

	public ExpiredTokenException( String message ) {
		super( message );
	}
}
