/*
 * A serializable holder that pairs a token value with the time the token was last used. Reads can
 * choose whether to count as a use, which lets the expiry clock be refreshed only by real
 * accesses.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import java.io.Serializable;

/**
 * A token that stands for an authenticated user in rewritten links. The manager drops it once it
 * has not been used for longer than the authentication token timeout, and then empties its value.
 */
public class AuthenticationToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Package-private so that AuthenticationTokenFactory can read the value without refreshing the
     * access time.
     */
    String tokenValue;

    /**
     * Volatile, so a time written by one thread is seen by another thread checking the token's
     * age. A new token starts out counted as just used.
     */
    private volatile long lastAccessedTime = System.currentTimeMillis();

    AuthenticationToken(String tokenValue)
    {
        this.tokenValue = tokenValue;
    }

    /**
     * @param update whether this use counts as an access
     */
    public String getTokenValue(boolean update)
    {
        // With false the token keeps ageing, so only accesses that count push back its expiry.
        if (update)
            updateLastAccessedTime();
        return tokenValue;
    }

    public long getLastAccessedTime()
    {
        return lastAccessedTime;
    }

    public void updateLastAccessedTime()
    {
        lastAccessedTime = System.currentTimeMillis();
    }
}
