/*
 * Thrown by Reply.read when a reply's first non-empty line does not start with "HTTP/".
 */
package com.soldetix.muse.proxy.core;

/**
 * Raised when a target answers without an HTTP status line.
 */
public class MissingStatusLineException extends java.io.IOException {

    public MissingStatusLineException() {
        super();
    }

    public MissingStatusLineException(String message) {
        super(message);
    }
}
