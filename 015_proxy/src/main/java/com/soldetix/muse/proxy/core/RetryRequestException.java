/*
 * A checked exception meaning the request should be sent again over a new connection, with an
 * optional message.
 */
package com.soldetix.muse.proxy.core;

/**
 * Raised when a request must be sent again on a new connection.
 */
public class RetryRequestException extends Exception {

    public RetryRequestException() {
        super();
    }

    public RetryRequestException(String message) {
        super(message);
    }
}
