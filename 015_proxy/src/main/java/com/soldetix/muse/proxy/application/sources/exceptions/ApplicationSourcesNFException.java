/*
 * Same shape as the log-on exception: a plain message plus a resource bundle key fixed at
 * construction, with no cause attached.
 */
package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * Thrown when the requested source cannot be found.
 */
public class ApplicationSourcesNFException extends ApplicationSourcesException {

	private static final long serialVersionUID = 1L;

	/** the resource bundle key of the message **/
	private String messageKey = null;

	public ApplicationSourcesNFException(String message, String messageKey) {
		super(message);
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
