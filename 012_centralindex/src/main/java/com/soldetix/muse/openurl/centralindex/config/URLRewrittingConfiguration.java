/*
 * Holds the url.rewritting settings, which Spring Boot binds through the setters below. Under
 * refresh scope a context refresh rebinds them, and readers see the new values on their next call.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Binds url.rewritting.* properties: whether rewriting is on, the proxy prefix, and one rewriting
 * rule per metadata label. Rebuilt on a context refresh.
 */
@Configuration
@ConfigurationProperties(prefix = "url.rewritting")
@RefreshScope
public class URLRewrittingConfiguration {

    /**
     * false and null until bound; a missing property leaves them that way.
     */
    private boolean active;
    private String proxyPrefix;
    /**
     * Keys come from the property names after url.rewritting.field., one per metadata label.
     */
    private Map<String, String> field;

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setProxyPrefix(final String proxyPrefix) {
        this.proxyPrefix = proxyPrefix;
    }

    public void setField(final Map<String, String> field) {
        this.field = field;
    }

    public boolean isActive() {
        return active;
    }

    public String getProxyPrefix() {
        return proxyPrefix;
    }

    public Map<String, String> getField() {
        return field;
    }
}
