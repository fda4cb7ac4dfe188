/*
 * UserNotFoundException whose message is the email and token joined by a slash; for example, "ann"
 * and "x9" give "ann/x9", and a null value becomes "null".
 */
package com.soldetix.muse.idm.exceptions;

public class UserNotFoundByEmailAndTokenException extends UserNotFoundException {

	private static final long serialVersionUID = -654882422193610814L;

	public UserNotFoundByEmailAndTokenException(String email, String token) {
		super( String.valueOf( email ) + "/" + token );
	}
}
