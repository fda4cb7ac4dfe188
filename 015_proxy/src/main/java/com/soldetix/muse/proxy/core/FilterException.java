/*
 * Checked exception for a filter that cannot handle a message.
 */
package com.soldetix.muse.proxy.core;

/**
 * Raised by a filter that cannot process a request or reply.
 */
public class FilterException extends Exception {

    public FilterException() {
        super();
    }

    public FilterException(String message) {
        super(message);
    }
}
