/*
 * Creates StorePagesFilter instances, each constructed with this factory and given the current
 * prefs. No marker ties it to requests.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that records the pages relayed to the clients
public class StorePages implements FilterFactory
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
    // Prefs held at creation time are passed on; null if setPrefs was never called.
    Filter f = new StorePagesFilter(this);
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Records the pages relayed through the Navigation Manager.";
  }

  public String[] getMuseMarkers()
  {
    // An empty array rather than null, so code looping over the markers simply finds none.
    return new String[0];
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
