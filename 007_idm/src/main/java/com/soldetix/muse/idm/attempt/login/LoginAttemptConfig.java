/*
 * Binds the login attempt limits from Spring properties and checks them once injection is done.
 * Defaults are disabled, 3 attempts, 8192 entries and a five-minute expiry.
 */
package com.soldetix.muse.idm.attempt.login;

import com.soldetix.muse.idm.attempt.cache.AttemptCacheConfig;
import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LoginAttemptConfig implements AttemptCacheConfig, ConfigurationValidator {

    @Value("${login.attempt.enabled:false}")
    private boolean enabled = false;

    @Value("${login.attempt.maxAttempts:3}")
    private int maxAttempts = 3;

    @Value("${login.attempt.cacheMaximumSize:8192}")
    private long cacheMaximumSize = 8192;

    /**
     * Parsed by Duration.parse, so the value must be ISO-8601; PT5M means five minutes.
     */
    @Value("#{T(java.time.Duration).parse('${login.attempt.expireAfterWrite:PT5M}')}")
    private Duration expireAfterWrite = Duration.ofMinutes(5);

    @Override
    @PostConstruct
    public void validateConfigurations() {
        // Both checks pass at exactly 1 and exactly 8192, which keeps the defaults valid.
        Assert.isTrue(maxAttempts >= 1, "Configured value for login max attempts must be greater than 1.");
        Assert.isTrue(cacheMaximumSize >= 8192, "Configured value for login cache maximum size must be greater than 8192.");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getMaxAttempts() {
        return maxAttempts;
    }

    @Override
    public long getCacheMaximumSize() {
        return cacheMaximumSize;
    }

    @Override
    public Duration getExpireAfterWrite() {
        return expireAfterWrite;
    }
}
