/*
 * A checked exception for an invalid user entry in the hosts file, with an optional message.
 */
package com.soldetix.muse.proxy.core;

/**
 * Raised for an invalid user entry in the hosts file.
 */
public class UserException extends Exception {

    public UserException() {
        super();
    }

    public UserException(String message) {
        super(message);
    }
}
