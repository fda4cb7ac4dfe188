/*
 * Plugin interface that creates, resets and describes the filters of one kind for the filter
 * manager.
 */
package com.soldetix.muse.proxy.core;

/**
 * Makes the filters of one kind; the FilterManager loads it by its configured class name.
 */
public interface FilterFactory {

    public void setManager(FilterManager manager);

    public void setPrefs(Prefs prefs);

    public Prefs getPrefs();

    public Filter createFilter();

    public Filter resetFilter();

    public String getDescription();

    /**
     * The URL markers this filter handles.
     */
    public String[] getMuseMarkers();
}
