/*
 * Holds the application's name, version, build date, public URL, entry point URL and default
 * locale from properties, checks them after injection, and packs name, version and build date into
 * an ApplicationInfoDto.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.dto.ApplicationInfoDto;
import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.utils.URLUtils;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import java.util.Locale;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class ApplicationConfiguration implements ConfigurationValidator {

    @Value("${application.name}")
    private String applicationName;

    @Value("${application.build.version}")
    private String applicationVersion;

    @Value("${application.build.date}")
    private String applicationBuildDate;

    @Value("${application.url}")
    private String applicationUrl;

    @Value("${entryPoint.url}")
    private String entryPointUrl;

    /**
     * Spring converts the configured text into a Locale on injection; it is not among the values
     * checked below.
     */
    @Value("${locale.default}")
    private Locale defaultLocale;

    /**
     * Builds a new DTO on each call. The getters below return raw values, so only this path
     * unescapes the name.
     */
    public ApplicationInfoDto getApplicationInfo() {
        // The name is HTML-unescaped, e.g. "A &amp; B" becomes "A & B". Version and build date are
        // passed through as configured.
        return ApplicationInfoDto.builder()
                .name(HtmlUtils.htmlUnescape(getApplicationName()))
                .version(getApplicationVersion())
                .buildDate(getApplicationBuildDate())
                .build();
    }

    @Override
    @PostConstruct
    public void validateConfigurations() {
        Assert.isTrue(StringUtils.isNotBlank(applicationName), "Configured application name can't be blank.");
        Assert.isTrue(StringUtils.isNotBlank(applicationVersion), "Configured application version can't be blank.");
        Assert.isTrue(StringUtils.isNotBlank(applicationBuildDate), "Configured application build date can't be blank.");
        Assert.isTrue(URLUtils.isURLValid(applicationUrl), "Configured application URL is syntactically invalid.");
        Assert.isTrue(URLUtils.isURLValid(entryPointUrl), "Configured entry point URL is syntactically invalid.");
    }

    /**
     * Returns the name as configured, still HTML-escaped if it was entered that way.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getApplicationBuildDate() {
        return applicationBuildDate;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public String getEntryPointUrl() {
        return entryPointUrl;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }
}
