/*
 * Builds a Basic credential string from a user name and password, taking a missing part as empty.
 */
package com.soldetix.muse.proxy.util.http.authorization;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The value of a Basic (Proxy-)Authorization header (RFC 7617).
 */
public class AuthorizationBasic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String password;

    public AuthorizationBasic(String userName, String password) {
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
    }

    /**
     * "Basic " followed by the Base64 of "user:password".
     */
    public String computeAuthorization() {
        // The UTF-8 bytes are encoded. User "u" with a null password becomes "u:", which gives
        // "Basic dTo=".
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
