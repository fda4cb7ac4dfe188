/*
 * A checked exception for a request whose authentication cannot be evaluated, as opposed to
 * credentials that are simply wrong.
 */
package com.soldetix.muse.proxy.authentication;

/**
 * Raised when a request cannot be checked for authentication (for example a broken login
 * configuration); the request then counts as not authenticated.
 */
public class RequestAuthenticationException extends Exception {

    public RequestAuthenticationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, for example a digest error, as the cause.
     */
    public RequestAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
