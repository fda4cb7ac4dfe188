/*
 * Creates MuseProxyAuthenticationTokenFilter instances for the AUTHENTICATION_TOKEN_PARAMETER
 * marker and, once per uninitialised prefs object, seeds those prefs from the XML file named by
 * their CONFIGURATION_FILE entry. setPrefs has to run before createFilter for new filters to get
 * the loaded timeout, because every filter shares the prefs object held here.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.authenticationtoken.MuseProxyAuthenticationTokenFilter;
import com.soldetix.muse.proxy.filter.prefs.MuseProxyAuthenticationTokenPrefs;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// factory for the filter that binds authentication tokens to the Navigation Sessions
public class MuseProxyAuthenticationToken implements FilterFactory
{
  Prefs prefs = null;
  FilterManager manager = null;

  public void setManager   (FilterManager manager) { this.manager = manager; }

  /**
   * Prefs not yet initialized take AUTHENTICATION_TOKEN_TIMEOUT from the filter's configuration
   * file, through the prefs' own setter and its check against the session timeout.
   */
  public void setPrefs(Prefs prefs)
  {
    this.prefs = prefs;
    // The prefs are stored before this check, so prefs of another type, or prefs that report
    // themselves as initialised, are kept but never read from the file.
    if (!(prefs instanceof MuseProxyAuthenticationTokenPrefs) || prefs.isInitialized())
      return;
    String configurationFile = prefs.getString("CONFIGURATION_FILE");
    // A missing CONFIGURATION_FILE entry, or a path that does not exist, leaves the prefs
    // unchanged and logs nothing.
    if (configurationFile == null || !new File(configurationFile).exists())
      return;
    try
    {
      Document document = ICEXmlUtil.createXmlDocument(new File(configurationFile), false);
      Element timeoutElement = ICEXmlUtil.getElementByTagName(document, "AUTHENTICATION_TOKEN_TIMEOUT", 0);
      // Only the first AUTHENTICATION_TOKEN_TIMEOUT element (index 0) counts, and its text is
      // trimmed before parsing, so " 600000 " gives 600000. Without such an element the prefs keep
      // their current timeout.
      if (timeoutElement != null)
        ((MuseProxyAuthenticationTokenPrefs) prefs).setAuthenticationTokenTimeout(Long.parseLong(ICEXmlUtil.getNodeValue(timeoutElement).trim()));
    }
    catch (Exception e)
    {
      // setPrefs never throws. An unreadable file or a non-numeric timeout is only logged at level
      // 1, and in that case the setter is not reached.
      MuseProxy.log(1, this, "Cannot read the MuseProxyAuthenticationToken filter configuration file \"" + configurationFile + "\": " + e.getMessage());
    }
  }

  public Prefs getPrefs    () 
  { 
    return prefs;
  }

  public Filter createFilter() 
  { 
    Filter f = new MuseProxyAuthenticationTokenFilter();
    // Every filter shares the prefs object held here rather than getting its own.
    f.setPrefs(prefs);
    return f;
  }

  public String getDescription ()
  {
    return "Makes use of '" + Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") + "' marker in the requests. " +
           "A known authentication token is stored in the current Navigation Session.";
  }

  public String[] getMuseMarkers()
  {
    return new String[]{Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER")};
  }

  public Filter resetFilter()
  {
    return createFilter();
  }
}
