/*
 * Mutable holder for URL rewriting settings: an on/off flag, a proxy prefix and five identifier
 * strings for abstract, DOI, PDF, persistent and plain URLs. It has plain accessors only and no
 * validation.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

public class RewriteURLsDTO {

    /**
     * Boxed Boolean, so it may be null when unset; unboxing it would throw.
     */
    private Boolean urlRewritingActive;

    /**
     * Stored as given; nothing here checks it against the identifier fields or joins them.
     */
    private String proxyPrefix;

    private String identifierAbstractURL;

    private String identifierDoiURL;

    /**
     * Named with Url, while the other fields use URL; bound property names must match each one
     * exactly.
     */
    private String identifierPdfUrl;

    private String identifierPersistentURL;

    private String identifierURL;

    public void setUrlRewritingActive(final Boolean urlRewritingActive) {
        this.urlRewritingActive = urlRewritingActive;
    }

    public void setProxyPrefix(final String proxyPrefix) {
        this.proxyPrefix = proxyPrefix;
    }

    public void setIdentifierAbstractURL(final String identifierAbstractURL) {
        this.identifierAbstractURL = identifierAbstractURL;
    }

    public void setIdentifierDoiURL(final String identifierDoiURL) {
        this.identifierDoiURL = identifierDoiURL;
    }

    public void setIdentifierPdfUrl(final String identifierPdfUrl) {
        this.identifierPdfUrl = identifierPdfUrl;
    }

    public void setIdentifierPersistentURL(final String identifierPersistentURL) {
        this.identifierPersistentURL = identifierPersistentURL;
    }

    public void setIdentifierURL(final String identifierURL) {
        this.identifierURL = identifierURL;
    }

    public Boolean getUrlRewritingActive() {
        return this.urlRewritingActive;
    }

    public String getProxyPrefix() {
        return this.proxyPrefix;
    }

    public String getIdentifierAbstractURL() {
        return this.identifierAbstractURL;
    }

    public String getIdentifierDoiURL() {
        return this.identifierDoiURL;
    }

    public String getIdentifierPdfUrl() {
        return this.identifierPdfUrl;
    }

    public String getIdentifierPersistentURL() {
        return this.identifierPersistentURL;
    }

    public String getIdentifierURL() {
        return this.identifierURL;
    }

}
