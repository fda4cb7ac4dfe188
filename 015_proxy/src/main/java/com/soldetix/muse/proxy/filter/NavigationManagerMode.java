/*
 * Creates NavigationManagerModeFilter instances for the marker named by the
 * NAVIGATION_MANAGER_MODE property. Each filter is constructed with this factory and gets the
 * prefs from the last setPrefs call. Resetting discards nothing held here and just builds a new
 * filter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that reads the Navigation Manager mode of a request
public class NavigationManagerMode implements FilterFactory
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
    Filter f = new NavigationManagerModeFilter(this);
    // The filter gets the prefs held at the moment it is created, so calling setPrefs later does
    // not change filters already handed out.
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("NAVIGATION_MANAGER_MODE") + "' marker in the requests. The rewriting patterns and options it holds are stored in the current Navigation Session.";
  }

  public String[] getMuseMarkers()
  {
    // A single-entry array built from the property on each call.
    return new String[]{Constants.getProperty("NAVIGATION_MANAGER_MODE")};
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
