/*
 * Binds "display.*" page settings: a result limit, a per-page value, custom client pages, a
 * default language, a Mongo date-format string and flags for suggestions, the A-to-Z link and
 * external links. LangConfiguration reads defaultLanguage to choose the default locale. Because
 * the wrapper types are used, every unset property stays null, and unboxing such a value throws
 * NullPointerException. Refresh scope rebuilds the bean on a context refresh.
 */
package com.soldetix.muse.openurl.centralindex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "display")
@RefreshScope
public class PageDisplayConfiguration {

    private Integer maxResults;
    /**
     * Kept as a String rather than a number, so each caller must parse it.
     */
    private String perPage;
    private String clientCustomPages;
    /**
     * A language code such as "fr"; null or empty makes LangConfiguration fall back to Locale.US.
     */
    private String defaultLanguage;
    private Boolean suggestions;
    private Boolean showAtozLink;
    /**
     * One string; how any list of formats inside it is split or read is not decided here.
     */
    private String mongoDateFormats;
    /**
     * Public, so it can be read or set directly as well as through the accessors.
     */
    public Boolean externalLinks;

    public void setMaxResults(final Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setPerPage(final String perPage) {
        this.perPage = perPage;
    }

    public void setClientCustomPages(final String clientCustomPages) {
        this.clientCustomPages = clientCustomPages;
    }

    public void setDefaultLanguage(final String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setSuggestions(final Boolean suggestions) {
        this.suggestions = suggestions;
    }

    public void setShowAtozLink(final Boolean showAtozLink) {
        this.showAtozLink = showAtozLink;
    }

    public void setMongoDateFormats(final String mongoDateFormats) {
        this.mongoDateFormats = mongoDateFormats;
    }

    public void setExternalLinks(final Boolean externalLinks) {
        this.externalLinks = externalLinks;
    }
    public Integer getMaxResults() {
        return maxResults;
    }

    public String getPerPage() {
        return perPage;
    }

    public String getClientCustomPages() {
        return clientCustomPages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public Boolean getSuggestions() {
        return suggestions;
    }

    public Boolean getShowAtozLink() {
        return showAtozLink;
    }

    public String getMongoDateFormats() {
        return mongoDateFormats;
    }

    public Boolean getExternalLinks() {
        return externalLinks;
    }
}
