/*
 * Pre-authenticated token whose only authority is RESET_EXPIRED_PASSWORD; the e-mail is the
 * principal and no credentials are kept.
 */
package com.soldetix.muse.idm.security;

import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication of a user whose password expired (or is temporary); it may only set a new password.
 */
public class ResetExpiredPasswordAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    public static final String AUTHORITY = "RESET_EXPIRED_PASSWORD";

    private final String email;

    public ResetExpiredPasswordAuthentication(String email) {
        // List.of builds an immutable single-entry list, so no other authority can be added.
        super(List.of(new SimpleGrantedAuthority(AUTHORITY)));
        this.email = email;
        // Must follow super, because the superclass constructor leaves the token unauthenticated.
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
