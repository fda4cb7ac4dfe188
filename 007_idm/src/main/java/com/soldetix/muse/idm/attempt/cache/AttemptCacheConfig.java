/*
 * Settings for an attempt-counting cache: a switch, the block threshold, the size cap and the
 * expiry.
 */
package com.soldetix.muse.idm.attempt.cache;

import java.time.Duration;

public interface AttemptCacheConfig {

    boolean isEnabled();

    int getMaxAttempts();

    long getCacheMaximumSize();

    Duration getExpireAfterWrite();
}
