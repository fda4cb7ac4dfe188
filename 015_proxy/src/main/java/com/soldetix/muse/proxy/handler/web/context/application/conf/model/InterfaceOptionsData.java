/*
 * Holds the interface options read from configuration: six string lists of allowed values, a
 * default for each list, and a set of on/off flags. The lists start empty and are exposed only
 * through getters that return the stored list itself, so callers fill them by adding to the
 * returned list. The flags and the LAF default start from the constants below until a setter
 * changes them.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.ArrayList;
import java.util.List;

public class InterfaceOptionsData {

    /**
     * Flags start as true for sources display type, categories, filter, sort and tools, and as
     * false for branding and the additional header. An options file that omits the matching
     * element leaves these values in place.
     */
    private static final boolean DEFAULT_SOURCES_DISPLAY_TYPE_ENABLED = true;

    private static final boolean DEFAULT_SOURCES_CATEGORIES_ENABLED = true;

    private static final boolean DEFAULT_SOURCES_FILTER_ENABLED = true;

    private static final boolean DEFAULT_SOURCES_SORT_ENABLED = true;

    private static final boolean DEFAULT_TOOLS_ENABLED = true;

    private static final boolean DEFAULT_BRANDING_ENABLED = false;
    
    private static final boolean DEFAULT_ADDITIONAL_HEADER_ENABLED = false;

    /**
     * Starting value of defaultLAF. It contains only letters and is not "embed", so it satisfies
     * the loader's LAF default check when the file gives no default attribute.
     */
    private static final String DEFAULT_LAF = "default";

    /**
     * Each list is created once with the object and has no setter, so the reference never changes,
     * and every value added stays until it is removed through the returned list.
     */
    private List<String> displayTypes = new ArrayList<String>();

    private List<String> perPages = new ArrayList<String>();

    private List<String> sortBy = new ArrayList<String>();

    private List<String> sortDirections = new ArrayList<String>();

    private List<String> sourcesDisplayTypes = new ArrayList<String>();

    private List<String> laf = new ArrayList<String>();

    /**
     * Unlike defaultLAF, these defaults start as null and stay null unless a setter assigns them;
     * nothing here checks that a default appears in its list.
     */
    private String defaultDisplayType = null;

    private String defaultPerPage = null;

    private String defaultSortBy = null;

    private String defaultSortDirection = null;

    private String defaultSourcesDisplayType = null;

    private String defaultLAF = DEFAULT_LAF;

    private boolean sourcesDisplayTypeEnabled = DEFAULT_SOURCES_DISPLAY_TYPE_ENABLED;

    private boolean sourcesCategoriesEnabled = DEFAULT_SOURCES_CATEGORIES_ENABLED;

    private boolean sourcesFilterEnabled = DEFAULT_SOURCES_FILTER_ENABLED;

    private boolean sourcesSortEnabled = DEFAULT_SOURCES_SORT_ENABLED;
    

    private boolean additionalHeaderEnabled = DEFAULT_ADDITIONAL_HEADER_ENABLED;

    private boolean toolsEnabled = DEFAULT_TOOLS_ENABLED;

    /**
     * The loader maps no element of the options file to this flag, so it stays false unless
     * setBrandingEnabled is called.
     */
    private boolean brandingEnabled = DEFAULT_BRANDING_ENABLED;

    public String getDefaultDisplayType() {
        return defaultDisplayType;
    }

    public void setDefaultDisplayType(String defaultDisplayType) {
        this.defaultDisplayType = defaultDisplayType;
    }

    public String getDefaultPerPage() {
        return defaultPerPage;
    }

    public void setDefaultPerPage(String defaultPerPage) {
        this.defaultPerPage = defaultPerPage;
    }

    public String getDefaultSortBy() {
        return defaultSortBy;
    }

    public void setDefaultSortBy(String defaultSortBy) {
        this.defaultSortBy = defaultSortBy;
    }

    public String getDefaultSortDirection() {
        return defaultSortDirection;
    }

    public void setDefaultSortDirection(String defaultSortDirection) {
        this.defaultSortDirection = defaultSortDirection;
    }

    public String getDefaultSourcesDisplayType() {
        return defaultSourcesDisplayType;
    }

    public void setDefaultSourcesDisplayType(String defaultSourcesDisplayType) {
        this.defaultSourcesDisplayType = defaultSourcesDisplayType;
    }

    /**
     * Returns the live list, not a copy, so additions made by the caller change this object's
     * state.
     */
    public List<String> getDisplayTypes() {
        return displayTypes;
    }

    public List<String> getSortBy() {
        return sortBy;
    }

    public List<String> getPerPages() {
        return perPages;
    }

    public List<String> getSortDirections() {
        return sortDirections;
    }

    public List<String> getSourcesDisplayTypes() {
        return sourcesDisplayTypes;
    }

    public boolean isSourcesDisplayTypeEnabled() {
        return sourcesDisplayTypeEnabled;
    }

    public void setSourcesDisplayTypeEnabled(boolean sourcesDisplayTypeEnabled) {
        this.sourcesDisplayTypeEnabled = sourcesDisplayTypeEnabled;
    }

    public boolean isSourcesCategoriesEnabled() {
        return sourcesCategoriesEnabled;
    }

    public void setSourcesCategoriesEnabled(boolean sourcesCategoriesEnabled) {
        this.sourcesCategoriesEnabled = sourcesCategoriesEnabled;
    }

    public boolean isSourcesFilterEnabled() {
        return sourcesFilterEnabled;
    }

    public void setSourcesFilterEnabled(boolean sourcesFilterEnabled) {
        this.sourcesFilterEnabled = sourcesFilterEnabled;
    }

    public boolean isSourcesSortEnabled() {
        return sourcesSortEnabled;
    }

    public void setSourcesSortEnabled(boolean sourcesSortEnabled) {
        this.sourcesSortEnabled = sourcesSortEnabled;
    }

    public boolean isToolsEnabled() {
        return toolsEnabled;
    }

    public void setToolsEnabled(boolean toolsEnabled) {
        this.toolsEnabled = toolsEnabled;
    }

    public boolean isBrandingEnabled() {
        return brandingEnabled;
    }

    public void setBrandingEnabled(boolean brandingEnabled) {
        this.brandingEnabled = brandingEnabled;
    }

    public String getDefaultLAF() {
        return defaultLAF;
    }

    public void setDefaultLAF(String defaultLAF) {
        this.defaultLAF = defaultLAF;
    }

    /**
     * Returns the live list like the other list getters. Its values, like defaultLAF, may hold any
     * string unless the loader's checks are applied.
     */
    public List<String> getLaf() {
        return laf;
    }

    public boolean isAdditionalHeaderEnabled() {
        return additionalHeaderEnabled;
    }

    public void setAdditionalHeaderEnabled(boolean additionalHeaderEnabled) {
        this.additionalHeaderEnabled = additionalHeaderEnabled;
    }
}
