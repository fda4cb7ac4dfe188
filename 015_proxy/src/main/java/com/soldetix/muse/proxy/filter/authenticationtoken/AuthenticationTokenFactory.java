package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Creates authentication tokens with random values and registers them with the proxy's
 * authentication tokens manager.
 */
public class AuthenticationTokenFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient SecureRandom random;

    public AuthenticationToken createAuthenticationToken()
    {
        AuthenticationToken authenticationToken = new AuthenticationToken(newTokenValue());
        MuseProxy.getAuthenticationTokensManager().setAuthenticationToken(authenticationToken.tokenValue, authenticationToken);
        return authenticationToken;
    }

    /**
     * 32 hexadecimal digits from 16 random bytes.
     */
    private synchronized String newTokenValue()
    {
        if (random == null)
            random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder(32);
        for (byte b : bytes)
            value.append(String.format("%02x", b & 0xFF));
        return value.toString();
    }
}
