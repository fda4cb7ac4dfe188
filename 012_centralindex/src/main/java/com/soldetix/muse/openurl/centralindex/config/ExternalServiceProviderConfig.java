/*
 * Binds "service.provider.<id>.*" into a map from provider id to ServiceProviderCfg. Each entry
 * carries a search URL, a description, an HTTP method, a transformation map name, a URL-rewriting
 * flag, a proxy prefix and a search-URL rewriting pattern. For example,
 * service.provider.abc.http-method=GET makes getProvider().get("abc").getHttpMethod() return
 * "GET". Refresh scope rebuilds the map on a context refresh.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "service")
@RefreshScope
public class ExternalServiceProviderConfig {

    /**
     * The field is public, so code can read or replace the map directly without the getter. It is
     * null when no service.provider properties exist.
     */
    public Map<String, ServiceProviderCfg> provider;

    public void setProvider(final Map<String, ServiceProviderCfg> provider) {
        this.provider = provider;
    }

    public Map<String, ServiceProviderCfg> getProvider() {
        return provider;
    }

    /**
     * Plain holder that the binder fills through its setters. An unset property leaves its field
     * null.
     */
    public static class ServiceProviderCfg {

        private String searchUrl;
        private String description;
        private String httpMethod;
        private String transformationMap;
        /**
         * This is a Boolean object, so an unset property gives null rather than false, and
         * unboxing it into a boolean throws NullPointerException.
         */
        private Boolean rewrittingActive;
        private String rewrittingProxyPrefix;
        /**
         * Kept as a raw string; this class neither compiles nor checks it as a pattern.
         */
        private String searchUrlRewrittingPattern;

        public void setSearchUrl(final String searchUrl) {
            this.searchUrl = searchUrl;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public void setHttpMethod(final String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public void setTransformationMap(final String transformationMap) {
            this.transformationMap = transformationMap;
        }

        public void setRewrittingActive(final Boolean rewrittingActive) {
            this.rewrittingActive = rewrittingActive;
        }

        public void setRewrittingProxyPrefix(final String rewrittingProxyPrefix) {
            this.rewrittingProxyPrefix = rewrittingProxyPrefix;
        }

        public void setSearchUrlRewrittingPattern(final String searchUrlRewrittingPattern) {
            this.searchUrlRewrittingPattern = searchUrlRewrittingPattern;
        }

        public String getSearchUrl() {
            return searchUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getHttpMethod() {
            return httpMethod;
        }

        public String getTransformationMap() {
            return transformationMap;
        }

        public Boolean getRewrittingActive() {
            return rewrittingActive;
        }

        public String getRewrittingProxyPrefix() {
            return rewrittingProxyPrefix;
        }

        public String getSearchUrlRewrittingPattern() {
            return searchUrlRewrittingPattern;
        }
    }
}
