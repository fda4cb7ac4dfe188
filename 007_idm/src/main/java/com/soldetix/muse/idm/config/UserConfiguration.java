/*
 * Holds token expiry, account expiry, password lifetime and the per-user password history size,
 * the first three parsed from ISO-8601 text in properties. After injection, only the history size
 * is range-checked.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import java.time.Duration;
import java.time.Period;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserConfiguration implements ConfigurationValidator {

    /**
     * SpEL parses the property text with Duration.parse, so 'PT12H' gives 12 hours. A value using
     * years or months fails to parse, and bean creation fails with it.
     */
    @Value("#{T(java.time.Duration).parse('${user.token.expiry:P1D}')}")
    private Duration userTokenExpiry = Duration.ofDays(1L);

    /**
     * Period.parse accepts calendar units such as 'P1Y' or 'P3M', for this field and the next.
     */
    @Value("#{T(java.time.Period).parse('${user.account.expiry:P1Y}')}")
    private Period userAccountExpiry = Period.ofYears(1);

    @Value("#{T(java.time.Period).parse('${user.password.life.time:P3M}')}")
    private Period userPasswordLifeTime = Period.ofMonths(3);

    @Value("${password.history.max.entries.per.user:5}")
    private int passwordHistoryMaxEntriesPerUser = 5;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        // Zero or a negative count is rejected; 1 is the smallest allowed value.
        Assert.isTrue(
                passwordHistoryMaxEntriesPerUser > 0,
                "Configured value for maximum password history entries per user can't be less than 1."
        );
    }

    public Duration getUserTokenExpiry() {
        return userTokenExpiry;
    }

    public Period getUserAccountExpiry() {
        return userAccountExpiry;
    }

    public Period getUserPasswordLifeTime() {
        return userPasswordLifeTime;
    }

    public int getPasswordHistoryMaxEntriesPerUser() {
        return passwordHistoryMaxEntriesPerUser;
    }
}
