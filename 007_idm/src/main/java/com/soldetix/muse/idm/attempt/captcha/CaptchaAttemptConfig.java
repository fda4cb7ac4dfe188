/*
 * Binds the captcha attempt limits from Spring properties and checks them once injection is done.
 * Defaults are disabled, 3 attempts, 8192 entries and a 30-second expiry.
 */
package com.soldetix.muse.idm.attempt.captcha;

import com.soldetix.muse.idm.attempt.cache.AttemptCacheConfig;
import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CaptchaAttemptConfig implements AttemptCacheConfig, ConfigurationValidator {

    @Value("${captcha.attempt.enabled:false}")
    private boolean enabled;

    @Value("${captcha.attempt.maxAttempts:3}")
    private int maxAttempts;

    @Value("${captcha.attempt.cacheMaximumSize:8192}")
    private long cacheMaximumSize;

    /**
     * The property text is parsed with Duration.parse inside a SpEL expression, so it must be
     * ISO-8601; PT30S means thirty seconds.
     */
    @Value("#{T(java.time.Duration).parse('${captcha.attempt.expireAfterWrite:PT30S}')}")
    private Duration expireAfterWrite;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        // Runs after field injection; the checks pass at exactly 1 and exactly 8192, so the
        // defaults themselves are accepted.
        Assert.isTrue(maxAttempts >= 1, "Configured value for captcha max attempts must be greater than 1.");
        Assert.isTrue(cacheMaximumSize >= 8192, "Configured value for captcha cache maximum size must be greater than 8192.");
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
