/*
 * Unchecked error that holds a plain message, a wrapped exception, or a message key with
 * parameters; only the key constructor sets the key and parameters, which are null otherwise.
 */
package com.soldetix.muse.proxy.application.sources.exceptions;

public class Error4User extends Error {
	private static final long serialVersionUID = 1L;
	
	private String messageKey;
	private Object[] parameters;
	
	public Error4User(String message) {
		super(message);
	}
	
	/**
	 * The superclass gets no message here, so getMessage returns null and callers must read the
	 * key.
	 */
	public Error4User(String messageKey, Object... parameters) {
		this.messageKey = messageKey;
		this.parameters = parameters;
	}
	
	public Error4User(Exception exception) {
		super(exception);
	}
	
	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getParameters() {
		return parameters;
	}

}
