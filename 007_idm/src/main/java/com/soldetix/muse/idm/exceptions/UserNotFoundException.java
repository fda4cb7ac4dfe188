/*
 * DataNotFoundException subtype for a missing user; the email-and-token variant extends it.
 */
package com.soldetix.muse.idm.exceptions;

public class UserNotFoundException extends DataNotFoundException {

    private static final long serialVersionUID = -654882422193610814L;

    public UserNotFoundException( String message ) {
        super( message );
    }
}
