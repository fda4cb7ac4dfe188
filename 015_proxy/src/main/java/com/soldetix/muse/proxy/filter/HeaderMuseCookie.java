/*
 * Builds filters that turn the COOKIE_PARAMETER marker of a request into a Cookie header and
 * rewrite the Set-Cookie headers of replies. Each filter gets this factory and the prefs held at
 * its creation, so setPrefs must come before createFilter for a filter to see them. resetFilter
 * simply builds a fresh filter, and the marker and parameter lists are both the single configured
 * marker name.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

// factory for the filter that handles the cookie marker and the Set-Cookie headers
public class HeaderMuseCookie implements FilterFactory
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
    Filter f = new HeaderMuseCookieFilter(this);
    // A filter keeps the prefs reference it got here, so a later setPrefs on the factory only
    // affects filters created afterwards.
    f.setPrefs(prefs);
    return f;
  }

  public void shutdown () {}

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("COOKIE_PARAMETER") + "' marker in the requests." +
           " It will decode the value of this marker and will use it as value for 'Cookie' HTTP header in " +
           "the current request. All the values are stored in the current Navigation Session.";  
  }

  public String[] getMuseMarkers()
  {
    return new String[]{Constants.getProperty("COOKIE_PARAMETER")};
  }

  public String[] getMuseParameters()
  {
    return getMuseMarkers();
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
