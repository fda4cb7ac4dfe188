/*
 * Throws IllegalStateException with the given message whenever the condition is false; the private
 * constructor throws too, so the class is never instantiated.
 */
package com.soldetix.muse.idm.utils;

/**
 * Checks of the configured values, made when a configuration bean starts.
 */
public final class Assert {

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    private Assert() {
        throw new IllegalStateException();
    }
}
