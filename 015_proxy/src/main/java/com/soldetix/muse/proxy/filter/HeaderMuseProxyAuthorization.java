/*
 * A FilterFactory that builds HeaderMuseProxyAuthorizationFilter instances sharing the factory's
 * prefs. It reports the PROXY_AUTHORIZATION_PARAMETER marker as the one it handles.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that authorizes the requests to an upstream proxy
public class HeaderMuseProxyAuthorization implements FilterFactory
{
  /**
   * Set by the filter manager through setPrefs; every created filter receives this same object.
   */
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
    // Each call builds a new filter tied to this factory; set prefs before calling, or the filter
    // gets null.
    Filter f = new HeaderMuseProxyAuthorizationFilter(this);
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    // The marker name is read from Constants on every call, in the same way as getMuseMarkers.
    return "Makes use of '" + Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER") + "' marker in the requests. The credentials are stored in the current Navigation Session and sent in the 'Proxy-Authorization' HTTP header.";
  }

  public String[] getMuseMarkers()
  {
    return new String[]{Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER")};
  }

  public Filter resetFilter()
  {
    // A reset only builds a fresh filter; the old filter is not touched.
    return createFilter();
  }
}
