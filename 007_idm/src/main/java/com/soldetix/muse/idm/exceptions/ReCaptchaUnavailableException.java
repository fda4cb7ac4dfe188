/*
 * ReCaptchaException subtype, built from a message alone or from a message plus the underlying
 * cause exception.
 */
package com.soldetix.muse.idm.exceptions;

public class ReCaptchaUnavailableException extends ReCaptchaException {

	private static final long serialVersionUID = 1489152607764366822L;
	
	public ReCaptchaUnavailableException( String message ) {
		super( message );
	}
	
	public ReCaptchaUnavailableException( String message, Exception exception ) {
		super( message, exception );
	}
}
