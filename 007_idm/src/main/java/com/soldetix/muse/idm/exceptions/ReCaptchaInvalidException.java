/*
 * ReCaptchaException subtype built from a message only, so it never carries a cause.
 */
package com.soldetix.muse.idm.exceptions;

public class ReCaptchaInvalidException extends ReCaptchaException {

    private static final long serialVersionUID = 7917207173249256792L;

    public ReCaptchaInvalidException( String message ) {
        super( message );
    }
}
