/*
 * Creates MusePostIDFilter instances for the marker named by the POST_ID_KEYWORD property, each
 * given the prefs from the last setPrefs call. Unlike some sibling factories, it builds the filter
 * without a reference to the factory, and resetting just creates a new filter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that keeps POST data in the Navigation Session under an ID
public class MusePostID implements FilterFactory
{
  Prefs prefs = null;
  FilterManager manager = null;

  public void setManager   (FilterManager manager) { this.manager = manager; }
  public void setPrefs     (Prefs prefs)           { this.prefs = prefs; }

  public Prefs getPrefs    () 
  { 
    return prefs;
  }

  public Filter createFilter() 
  { 
    Filter f = new MusePostIDFilter();
    // Prefs start as null and are only replaced through setPrefs, so the order of setPrefs and
    // createFilter decides what the filter sees.
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("POST_ID_KEYWORD") + "' marker in the requests. The POST data is stored in the current Navigation Session under that ID and sent again when the ID comes back.";
  }

  public String[] getMuseMarkers()
  {
    // A one-element array, so only requests carrying this marker concern the filter.
    return new String[]{Constants.getProperty("POST_ID_KEYWORD")};
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
