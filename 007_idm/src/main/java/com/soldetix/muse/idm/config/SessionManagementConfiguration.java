/*
 * Holds session settings from properties: the per-user concurrent session cap, the
 * exceptionIfMaximumSessionsExceeded flag, the inactivity timeout in seconds and the URL for
 * expired sessions. After injection it checks their ranges.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;

@Component
public class SessionManagementConfiguration implements ConfigurationValidator {

    /**
     * -1 is the default and also the lowest value that the check below allows.
     */
    @Value("${sessionManagement.maximumConcurrentSessionsPerUser:-1}")
    private int maximumConcurrentSessionsPerUser = -1;

    @Value("${sessionManagement.exceptionIfMaximumSessionsExceeded:true}")
    private boolean exceptionIfMaximumSessionsExceeded = true;

    @Value("${sessionManagement.maxInactiveIntervalInSeconds:3600}")
    private int maxInactiveIntervalInSeconds = 3600;

    /**
     * Unlike the other fields here, this one has no placeholder default.
     */
    @Value("${sessionManagement.expiredSessionUrl}")
    private String expiredSessionUrl = null;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        // Spring Security's UrlUtils.isValidRedirectUrl accepts a path starting with '/' or an
        // absolute URL, so '/login?expired' passes but 'login' fails. The blank check runs first.
        Assert.isTrue(
                StringUtils.isNotBlank(expiredSessionUrl) && UrlUtils.isValidRedirectUrl(expiredSessionUrl),
                "Configured expired session URL must be specified and must be a valid redirect URL."
        );
        // For an int, > -1 means 0 or more, so a timeout of 0 passes.
        Assert.isTrue(
                maxInactiveIntervalInSeconds > -1,
                "Configured maximum inactive interval for session management can't be negative."
        );
        Assert.isTrue(
                maximumConcurrentSessionsPerUser >= -1,
                "Configured maximum concurrent sessions per user can't be less than -1."
        );
    }

    public int getMaximumConcurrentSessionsPerUser() {
        return maximumConcurrentSessionsPerUser;
    }

    public boolean isExceptionIfMaximumSessionsExceeded() {
        return exceptionIfMaximumSessionsExceeded;
    }

    public int getMaxInactiveIntervalInSeconds() {
        return maxInactiveIntervalInSeconds;
    }

    public String getExpiredSessionUrl() {
        return expiredSessionUrl;
    }
}
