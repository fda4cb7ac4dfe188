/*
 * Common base type of the sources exceptions, so callers can catch every access failure of a
 * source in one clause.
 */
package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * Thrown when a source of an application cannot be accessed.
 */
public class ApplicationSourcesException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationSourcesException(String message) {
		super(message);
	}

	public ApplicationSourcesException(String message, Throwable cause) {
		super(message, cause);
	}
}
