/*
 * Creates TinyURLFilter instances for the marker named by the TINYURL_ID_PARAMETER property. Each
 * filter is constructed with this factory and given the current prefs. The same single name is
 * reported both as the marker and as the parameter, and resetting just builds a new filter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLFilter;

// factory for the filter that replaces a TinyURL with the URL and POST data it stands for
public class TinyURL implements FilterFactory
{
  Prefs prefs = null;
  FilterManager manager = null;

  public void setManager   (FilterManager manager) { this.manager = manager; }
  public void setPrefs     (Prefs prefs)           { this.prefs = prefs; }
  public Prefs getPrefs    ()                      { return prefs; }

  public Filter createFilter()
  {
    Filter f = new TinyURLFilter(this);
    // Prefs set after this call reach only filters created later.
    f.setPrefs(prefs);
    return f;
  }

  public void shutdown () {}

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("TINYURL_ID_PARAMETER") + "' marker in the requests." +
           " It replaces the request URL and data with the URL and POST data stored for that TinyURL.";
  }

  public String[] getMuseMarkers()
  {
    return new String[]{Constants.getProperty("TINYURL_ID_PARAMETER")};
  }

  public String[] getMuseParameters()
  {
    // Delegates to getMuseMarkers, so both lists always hold the same single name and follow the
    // property together.
    return getMuseMarkers();
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
