/*
 * Counts failed attempts per key in an in-memory Guava LoadingCache whose size limit and write
 * expiry come from an AttemptCacheConfig. failed raises a key's counter, success removes the key,
 * and isBlocked compares the current count with a threshold the caller passes in. A key with no
 * entry loads as a zero counter, so an unseen key reads as zero attempts. The three public methods
 * are synchronized on the instance, so the read, increment and put in failed cannot interleave
 * with each other or with a block check.
 */
package com.soldetix.muse.idm.attempt.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttemptCache<K> {

    private static final Logger log = LogManager.getLogger(AttemptCache.class);

    private final LoadingCache<K, AtomicInteger> attemptsCache;

    public AttemptCache(AttemptCacheConfig attemptCacheConfig) {
        attemptsCache = createCache(attemptCacheConfig);
        log.debug("Attempts cache {} was successfully initialized.", attemptsCache.getClass());
    }

    /**
     * maximumSize caps how many keys are held before Guava evicts some, and expireAfterWrite drops
     * a key's count a fixed time after its last write.
     */
    private LoadingCache<K, AtomicInteger> createCache(AttemptCacheConfig attemptCacheConfig) {
        return CacheBuilder.newBuilder()
                .maximumSize(attemptCacheConfig.getCacheMaximumSize())
                .expireAfterWrite(attemptCacheConfig.getExpireAfterWrite())
                .build(getCacheLoader());
    }

    private CacheLoader<K, AtomicInteger> getCacheLoader() {
        return new CacheLoader<>() {
            @Override
            public AtomicInteger load(K key) {
                // get and getUnchecked call this for absent keys and store the result, so even a
                // block check on an unknown key leaves a zero counter that expires like any other
                // entry.
                return new AtomicInteger(0);
            }
        };
    }

    public synchronized void success(K key) {
        attemptsCache.invalidate(key);
        log.debug("Removed [{}] key from cache.", key);
    }

    public synchronized void failed(K key) {
        // Fallback counter, so if loading throws, the failure is still recorded with a count of 1.
        AtomicInteger numberOfAttempts = new AtomicInteger(0);
        try {
            numberOfAttempts = attemptsCache.get(key);
        } catch (Exception ignore) {
        }
        numberOfAttempts.incrementAndGet();
        // The put also counts as a write and restarts the expiry timer; with PT5M expiry, failures
        // at minute 0 and minute 4 keep the count until minute 9.
        attemptsCache.put(key, numberOfAttempts);
        log.debug("Added {} key and {} number of attempts in cache.", key, numberOfAttempts);
    }

    /**
     * With maxAttempts 3, three failed calls give a count of 3, and 3 >= 3 means blocked; after
     * success the key reads 0 again. Any exception is logged and the key is treated as not
     * blocked.
     */
    public synchronized boolean isBlocked(K key, int maxAttempts) {
        try {
            AtomicInteger numberOfAttempts = attemptsCache.getUnchecked(key);
            int numberOfAttemptsValue = numberOfAttempts.get();
            boolean isBlocked = numberOfAttemptsValue >= maxAttempts;
            log.debug("Check if [{}] key is blocked [{}] in cache.", key, isBlocked);
            return isBlocked;
        } catch (Exception e) {
            log.error("Failed to check if [{}] key is blocked.", key, e);
            return false;
        }
    }

    /**
     * Returns the cache itself, so callers can read and change its live entries.
     */
    protected LoadingCache<K, AtomicInteger> getAttemptCache() {
        return attemptsCache;
    }
}
