/*
 * Thrown by Request.read when the stream ends before any non-empty request line arrives.
 */
package com.soldetix.muse.proxy.core;

/**
 * Raised when the peer closes the connection before a message starts.
 */
public class PeerCloseException extends java.io.IOException {

    public PeerCloseException() {
        super();
    }

    public PeerCloseException(String message) {
        super(message);
    }
}
