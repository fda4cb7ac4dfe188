/*
 * Unchecked base for the invalid and unavailable ReCaptcha exceptions; one constructor takes a
 * message, the other also takes a cause.
 */
package com.soldetix.muse.idm.exceptions;

public class ReCaptchaException extends RuntimeException {

    private static final long serialVersionUID = 7917207173249256792L;

    public ReCaptchaException( String message ) {
        super( message );
    }

    public ReCaptchaException( String message, Exception exception ) {
        super( message, exception );
    }
}
