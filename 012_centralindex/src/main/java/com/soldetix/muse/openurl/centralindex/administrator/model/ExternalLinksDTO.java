/*
 * Mutable holder for one external link definition: name, description, search URL and HTTP method.
 * It also holds a transformation map given either as text or as an uploaded file, plus URL
 * rewriting settings. It has plain accessors only and runs no validation.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

import org.springframework.web.multipart.MultipartFile;

public class ExternalLinksDTO {

    private String name;

    private String description;

    private String searchUrl;

    /**
     * Free text rather than an enum, so any value, null included, is accepted.
     */
    private String httpMethod;

    /**
     * Text form of the map, separate from transformationMapFile below; this class does not sync
     * the two or choose between them.
     */
    private String transformationMap;

    /**
     * Boxed Boolean, so it has three states; an unset value is null, not false, and unboxing it
     * would throw.
     */
    private Boolean rewrittingActive;

    private String rewrittingProxyPrefix;

    private String searchUrlRewrittingPattern;

    /**
     * Holds the uploaded multipart file as given; its content is never read here.
     */
    private MultipartFile transformationMapFile;

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setSearchUrl(final String searchUrl) {
        this.searchUrl = searchUrl;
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

    /**
     * Stores the pattern string as given; no regular expression or URL syntax check happens here.
     */
    public void setSearchUrlRewrittingPattern(final String searchUrlRewrittingPattern) {
        this.searchUrlRewrittingPattern = searchUrlRewrittingPattern;
    }

    public void setTransformationMapFile(final MultipartFile transformationMapFile) {
        this.transformationMapFile = transformationMapFile;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSearchUrl() {
        return this.searchUrl;
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public String getTransformationMap() {
        return this.transformationMap;
    }

    public Boolean getRewrittingActive() {
        return this.rewrittingActive;
    }

    public String getRewrittingProxyPrefix() {
        return this.rewrittingProxyPrefix;
    }

    public String getSearchUrlRewrittingPattern() {
        return this.searchUrlRewrittingPattern;
    }

    public MultipartFile getTransformationMapFile() {
        return this.transformationMapFile;
    }

}
