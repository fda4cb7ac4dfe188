/*
 * Checked exception that carries a message and its cause when handling an NTLM message fails.
 */
package com.soldetix.muse.proxy.util.http.authorization;

/**
 * Raised when an NTLM message cannot be read or made.
 */
public class AuthorizationNTLMException extends Exception {

    public AuthorizationNTLMException(String message, Throwable cause) {
        super(message, cause);
    }
}
