/*
 * Builds each token with a fresh random value and registers it with the proxy's authentication
 * tokens manager before returning it, so callers always receive a token that is already known
 * under its own value.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Creates authentication tokens with random values and registers them with the proxy's
 * authentication tokens manager.
 */
public class AuthenticationTokenFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is shared by all factories and is not part of the serialized state.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public AuthenticationToken createAuthenticationToken()
    {
        AuthenticationToken authenticationToken = new AuthenticationToken(newTokenValue());
        // The field is read directly, so registering the token does not count as an access.
        MuseProxy.getAuthenticationTokensManager().setAuthenticationToken(authenticationToken.tokenValue, authenticationToken);
        return authenticationToken;
    }

    /**
     * 32 hexadecimal digits from 16 random bytes.
     */
    private String newTokenValue()
    {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return MuseProxyServerUtils.toHexString(bytes);
    }
}
