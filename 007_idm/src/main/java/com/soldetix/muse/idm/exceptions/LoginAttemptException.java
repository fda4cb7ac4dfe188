/*
 * Subclasses Spring Security's AccountStatusException, so it is an AuthenticationException that
 * carries only a message.
 */
package com.soldetix.muse.idm.exceptions;

import org.springframework.security.authentication.AccountStatusException;

public class LoginAttemptException extends AccountStatusException {

    private static final long serialVersionUID = 1L;

    public LoginAttemptException( String message ) {
        super( message );
    }
}
