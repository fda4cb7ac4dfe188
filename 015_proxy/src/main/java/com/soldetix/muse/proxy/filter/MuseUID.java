/*
 * Creates MuseUIDFilter instances for the marker named by the SESSION_UID_PARAMETER property, each
 * given the prefs from the last setPrefs call. The factory holds no per-request state, so
 * resetFilter is the same as createFilter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.uid.MuseUIDFilter;

// factory for the filter that keeps the user ID in the Navigation Session
public class MuseUID implements FilterFactory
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
    Filter f = new MuseUIDFilter();
    // Prefs stay null until setPrefs is called, and a filter keeps whatever value it received when
    // it was created.
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("SESSION_UID_PARAMETER") + "' marker in the requests. The UID is stored in the current Navigation Session.";
  }

  public String[] getMuseMarkers()
  {
    // The property is looked up on each call, so the marker name and the description cannot drift
    // apart.
    return new String[]{Constants.getProperty("SESSION_UID_PARAMETER")};
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
