/*
 * Mutable holder for general settings: paging, language, feature flags, Solr and Mongo connection
 * and collection names, a root path and Mongo date formats. Several fields mirror properties that
 * the application class reads at startup, such as the Mongo and Solr collection names. Storing a
 * value here does not change beans that were already created.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

public class GeneralConfigurationDTO {

    /**
     * Integer, while perPage is a String; a null here means unset, not zero.
     */
    private Integer maxResults;

    /**
     * Kept as raw text, so it is never parsed or range-checked here.
     */
    private String perPage;

    private String clientCustomPages;

    private String defaultLanguage;

    /**
     * Boxed Boolean, as are the other flags in this class; each may be null, and unboxing a null
     * throws.
     */
    private Boolean suggestions;

    private Boolean showAtoZLink;

    /**
     * Plain string, with no check of its URL or host format.
     */
    private String springDataSolrHost;

    /**
     * Matches the solr.document.collection property that the application class exposes as a bean.
     */
    private String solrDocumentCollection;

    private String solrDocumentTitleCollection;

    /**
     * May embed credentials in the URI; the getter returns it unchanged.
     */
    private String springDataMongodbUri;

    /**
     * Matches spring.data.mongodb.collection; the title and product fields below match the title
     * and product collection properties.
     */
    private String springDataMongodbCollection;

    private String springDataMongodbTitleCollection;

    /**
     * Spelled Productcollection, with a lower-case c; data-binding property names must use this
     * exact spelling.
     */
    private String springDataMongodbProductcollection;

    private String rootPath;

    /**
     * A single string, even though the name is plural; this class does not split or check it.
     */
    private String mongoDateFormats;

    /**
     * Boxed Boolean flag, separate from the link definitions in ExternalLinksDTO.
     */
    private Boolean externalLinks;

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

    public void setShowAtoZLink(final Boolean showAtoZLink) {
        this.showAtoZLink = showAtoZLink;
    }

    public void setSpringDataSolrHost(final String springDataSolrHost) {
        this.springDataSolrHost = springDataSolrHost;
    }

    public void setSolrDocumentCollection(final String solrDocumentCollection) {
        this.solrDocumentCollection = solrDocumentCollection;
    }

    public void setSolrDocumentTitleCollection(final String solrDocumentTitleCollection) {
        this.solrDocumentTitleCollection = solrDocumentTitleCollection;
    }

    public void setSpringDataMongodbUri(final String springDataMongodbUri) {
        this.springDataMongodbUri = springDataMongodbUri;
    }

    public void setSpringDataMongodbCollection(final String springDataMongodbCollection) {
        this.springDataMongodbCollection = springDataMongodbCollection;
    }

    public void setSpringDataMongodbTitleCollection(final String springDataMongodbTitleCollection) {
        this.springDataMongodbTitleCollection = springDataMongodbTitleCollection;
    }

    public void setSpringDataMongodbProductcollection(final String springDataMongodbProductcollection) {
        this.springDataMongodbProductcollection = springDataMongodbProductcollection;
    }

    public void setRootPath(final String rootPath) {
        this.rootPath = rootPath;
    }

    public void setMongoDateFormats(final String mongoDateFormats) {
        this.mongoDateFormats = mongoDateFormats;
    }

    public void setExternalLinks(final Boolean externalLinks) {
        this.externalLinks = externalLinks;
    }

    public Integer getMaxResults() {
        return this.maxResults;
    }

    public String getPerPage() {
        return this.perPage;
    }

    public String getClientCustomPages() {
        return this.clientCustomPages;
    }

    public String getDefaultLanguage() {
        return this.defaultLanguage;
    }

    public Boolean getSuggestions() {
        return this.suggestions;
    }

    public Boolean getShowAtoZLink() {
        return this.showAtoZLink;
    }

    public String getSpringDataSolrHost() {
        return this.springDataSolrHost;
    }

    public String getSolrDocumentCollection() {
        return this.solrDocumentCollection;
    }

    public String getSolrDocumentTitleCollection() {
        return this.solrDocumentTitleCollection;
    }

    public String getSpringDataMongodbUri() {
        return this.springDataMongodbUri;
    }

    public String getSpringDataMongodbCollection() {
        return this.springDataMongodbCollection;
    }

    public String getSpringDataMongodbTitleCollection() {
        return this.springDataMongodbTitleCollection;
    }

    public String getSpringDataMongodbProductcollection() {
        return this.springDataMongodbProductcollection;
    }

    public String getRootPath() {
        return this.rootPath;
    }

    public String getMongoDateFormats() {
        return this.mongoDateFormats;
    }

    public Boolean getExternalLinks() {
        return this.externalLinks;
    }

}
