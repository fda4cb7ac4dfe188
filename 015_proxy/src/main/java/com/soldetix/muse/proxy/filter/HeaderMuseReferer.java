/*
 * Hands out the filters for the marker named by the REFERER_PARAMETER property, each built with
 * this factory passed to its constructor and given the prefs from the last setPrefs call. The
 * factory keeps no request state, so resetFilter simply builds a fresh filter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that sends the referer marker as the Referer header
public class HeaderMuseReferer implements FilterFactory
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
    Filter f = new HeaderMuseRefererFilter(this);
    // Prefs are handed over after construction, so a filter created before setPrefs was ever
    // called receives null.
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("REFERER_PARAMETER") + "' marker in the requests. Its value is stored in the current Navigation Session and sent as the 'Referer' HTTP header.";
  }

  public String[] getMuseMarkers()
  {
    // The property is read on every call rather than cached, so the marker list and the
    // description always agree with each other.
    return new String[]{Constants.getProperty("REFERER_PARAMETER")};
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
