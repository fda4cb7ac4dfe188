/*
 * Base store for one kind of attempt key: each subclass passes its own config, and the constructor
 * builds a separate AttemptCache from it. isBlocked supplies the config's maxAttempts as the
 * threshold, and the other methods delegate unchanged.
 */
package com.soldetix.muse.idm.attempt.cache;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Repository;

@Repository
public abstract class AttemptCacheRepository<K> {

    private final AttemptCacheConfig attemptCacheConfig;

    private final AttemptCache<K> attemptCache;

    protected AttemptCacheRepository(AttemptCacheConfig attemptCacheConfig) {
        this.attemptCacheConfig = attemptCacheConfig;
        this.attemptCache = new AttemptCache<>(attemptCacheConfig);
    }

    public void succeeded(K key) {
        attemptCache.success(key);
    }

    public void failed(K key) {
        attemptCache.failed(key);
    }

    public boolean isBlocked(K key) {
        return attemptCache.isBlocked(key, attemptCacheConfig.getMaxAttempts());
    }

    /**
     * Hands out the live Guava cache, which LoginAttemptSerializer reads and refills through its
     * map view.
     */
    public LoadingCache<K, AtomicInteger> getAttemptCache() {
        return attemptCache.getAttemptCache();
    }
}
