/*
 * Token that carries one fixed authority and the user's e-mail as principal, with no credentials;
 * access rules granting that authority decide which endpoints it reaches.
 */
package com.soldetix.muse.idm.security;

import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication of a user whose licence is missing or invalid; it may only install or update the licence.
 */
public class InvalidLicenseAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    public static final String AUTHORITY = "INSTALL_UPDATE_LICENSE";

    private final String email;

    public InvalidLicenseAuthentication(String email) {
        super(List.of(new SimpleGrantedAuthority(AUTHORITY)));
        this.email = email;
        // Marked authenticated, so Spring Security accepts it without checking credentials again.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return email;
    }
}
