/*
 * Adds the HTTP request and response headers of a failed target access to the message and cause.
 * Both are set once in the constructor and only read afterwards.
 */
package com.soldetix.muse.proxy.application.sources.exceptions;

import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;

/**
 * Thrown when the target of a source cannot be read. It keeps the request sent to the target and
 * the response received from it, either of which may be null.
 */
public class ApplicationSourcesIOException extends ApplicationSourcesException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both header fields are transient, so they are not serialized and come back null after the
	 * exception is deserialized.
	 */
	private transient HttpRequestHeader httpRequestHeader = null;

	private transient HttpResponseHeader httpResponseHeader = null;

	public ApplicationSourcesIOException(String message, Throwable cause, HttpRequestHeader httpRequestHeader, HttpResponseHeader httpResponseHeader) {
		super(message, cause);
		this.httpRequestHeader = httpRequestHeader;
		this.httpResponseHeader = httpResponseHeader;
	}

	public HttpRequestHeader getHttpRequestHeader() {
		return httpRequestHeader;
	}

	public HttpResponseHeader getHttpResponseHeader() {
		return httpResponseHeader;
	}
}
