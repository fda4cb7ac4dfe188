/*
 * Intermediate token with the user's e-mail as principal and no credentials; the caller picks the
 * authorities, and they decide which TOTP step the token can reach.
 */
package com.soldetix.muse.idm.security;

import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication of a user between the password step and the TOTP step (login or set-up); it has
 * only the authorities given.
 */
public class TOTPAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String email;

    public TOTPAuthentication(String email, List<SimpleGrantedAuthority> authorities) {
        // The superclass accepts a null list and then grants no authorities.
        super(authorities);
        this.email = email;
        // Set to true here, so the security context accepts the token without going through an
        // authentication manager.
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
