/*
 * Groups a rewriting module's filter definitions with the FiltersConfiguration that loads them.
 * The configuration is created in the constructor and bound back to this object; its loader
 * replaces the definition list whole on each successful load.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.handler.web.context.navigationmanager.WebModuleRewrittenRequestType2;

import java.util.ArrayList;
import java.util.List;

/**
 * The Navigation Manager filters of a rewriting module, as read from its filters configuration
 * file. The module publishes this object as the NAVIGATION_MANAGER_FILTERS option, from which the
 * FilterManager takes the definitions.
 */
public class Filters {

    /**
     * The owning module, which the loader reaches through this object to resolve
     * CONFIGURATION_FILE variables.
     */
    private WebModuleRewrittenRequestType2 parentWebModule = null;

    private FiltersConfiguration filtersConfiguration = null;

    private List<FilterDefinition> filterDefinitions = new ArrayList<FilterDefinition>();

    public Filters(WebModuleRewrittenRequestType2 parentWebModule) {
        this.parentWebModule = parentWebModule;
        // Passes itself before the constructor finishes; FiltersConfiguration's constructor only
        // stores the reference and builds its loader.
        this.filtersConfiguration = new FiltersConfiguration(this);
    }

    public WebModuleRewrittenRequestType2 getParentWebModule() {
        return parentWebModule;
    }

    public FiltersConfiguration getFiltersConfiguration() {
        return filtersConfiguration;
    }

    /**
     * The definitions in file order; the list is replaced whole by setFilterDefinitions.
     */
    public List<FilterDefinition> getFilterDefinitions() {
        // No copy is made. A caller holding the returned list keeps the old list after a reload
        // swaps in a new one.
        return filterDefinitions;
    }

    public void setFilterDefinitions(List<FilterDefinition> filterDefinitions) {
        this.filterDefinitions = filterDefinitions;
    }
}
