/*
 * Gives each server two connection pools, one for plain HTTP targets and one for decrypted HTTPS
 * targets. Both are created with the object and never replaced, so callers may keep the references
 * the getters return, and clean() sweeps both.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;
import com.soldetix.muse.proxy.core.protocol.http.cache.HttpPool;
import com.soldetix.muse.proxy.util.Cleanable;

/**
 * The connection pools of one server: plain HTTP targets and decrypted HTTPS targets.
 */
public class ServerConnectionsPool implements Cleanable {

    private final HttpPool httpConnectionsPool = new HttpPool();
    private final DecryptedHttpsPool decryptedHttpsConnectionsPool = new DecryptedHttpsPool();

    public HttpPool getHttpConnectionsPool() {
        return httpConnectionsPool;
    }

    public DecryptedHttpsPool getDecryptedHttpsConnectionsPool() {
        return decryptedHttpsConnectionsPool;
    }

    /**
     * Closes the idle and expired connections of both pools.
     */
    @Override
    public void clean() {
        // The pools are cleaned in this order; an unchecked exception from the first skips the
        // second.
        httpConnectionsPool.clean();
        decryptedHttpsConnectionsPool.clean();
    }
}
