/*
 * Pairs the plain message with a resource bundle key, set once in the constructor and never
 * changed; either may be null.
 */
package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * Thrown when a link-out request for a source needs a logon first.
 */
public class ApplicationSourcesLOException extends ApplicationSourcesException {

	private static final long serialVersionUID = 1L;

	/** the resource bundle key of the message **/
	private String messageKey = null;

	public ApplicationSourcesLOException(String message, String messageKey) {
		super(message);
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
