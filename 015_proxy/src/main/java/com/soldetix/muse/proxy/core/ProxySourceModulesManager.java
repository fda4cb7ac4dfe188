/*
 * Owns a class loader over one source-modules jar, whose path comes from a MUSE_HOME-based
 * template, and rebuilds the loader when it reports itself modified. The constructor builds the
 * jar URL and the first loader. Each later getClassLoader call checks for changes; when an
 * existing loader was replaced, it asks the platform class loader manager to refresh with the new
 * one. Replacement runs under a private lock, while the refresh call runs after the lock is
 * released.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.catalina.LifecycleException;

public class ProxySourceModulesManager
{
  private static final String MUSE_PROXY_SOURCE_MODULES_JAR_PATH = "${MUSE_HOME}/proxy/lib/museproxysourcemodules.jar";

  /**
   * Resolved once, when the class is initialized.
   */
  public static final String MUSE_PROXY_SOURCE_MODULES_LOCATION =
          ICEConfiguration.resolveVariables(MUSE_PROXY_SOURCE_MODULES_JAR_PATH);

  /**
   * A one-element array because the loader constructors take URL[]. The element stays null if the
   * URL cannot be built.
   */
  private URL[] museproxysourcemodulesJarLocationUrl = new URL[1];

  ICEClassLoader museproxysourcemodulesClassLoader = null;

  private Object lock = new Object();

  public ProxySourceModulesManager()
  {
    try
    {
      museproxysourcemodulesJarLocationUrl[0] = new URL("file:" + MUSE_PROXY_SOURCE_MODULES_LOCATION);
    }
    catch(MalformedURLException e)
    {
      MuseProxy.log(2, this, "Invalid jar URL: " + e.getMessage());
    }

    setClassLoader();
  }

  private void setClassLoader()
  {
    // True only when an existing loader was stopped, so the first creation triggers no manager
    // refresh.
    boolean refresh = false;

    synchronized(lock)
    {
      if(museproxysourcemodulesClassLoader == null || museproxysourcemodulesClassLoader.modified())
      {
        try
        {
          if(museproxysourcemodulesClassLoader != null)
          {
            MuseProxy.log(4, this, "Stopping the class loader for the " + Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules.");
            refresh = true;
            museproxysourcemodulesClassLoader.stop();
            museproxysourcemodulesClassLoader = null;
          }
        }
        catch(LifecycleException e)
        {
        }

        System.gc();

        MuseProxy.log(4, this, "Creating the class loader for the " + Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules.");

        String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
        File tempFile = null;
        if(tmpDir!=null && tmpDir.length()>0)
          tempFile = new File(tmpDir);

        // An absolute TEMPORARY_DIRECTORY selects the four-argument constructor. A missing or
        // relative one selects the two-argument form, and both use this class's loader as parent.
        if(tempFile!=null && tempFile.isAbsolute())
          museproxysourcemodulesClassLoader = new ICEClassLoader(museproxysourcemodulesJarLocationUrl, null, this.getClass().getClassLoader(), tempFile);
        else
          museproxysourcemodulesClassLoader = new ICEClassLoader(museproxysourcemodulesJarLocationUrl, this.getClass().getClassLoader());

        try
        {
          // The version is only logged; an IOException here leaves the new loader in place.
          String version = MuseProxyServerUtils.getJarVersion(museproxysourcemodulesClassLoader, MUSE_PROXY_SOURCE_MODULES_LOCATION);
          if(version != null && version.length() > 0)
            MuseProxy.log(4, this, "Loaded the version " + version + " of " + Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules component.");
        }
        catch(IOException ioe)
        {
        }
      }
    }

    if(refresh && MuseProxy.getClassLoaderManager() != null)
    {
      MuseProxy.getClassLoaderManager().refresh(museproxysourcemodulesClassLoader);
    }
  }

  public ICEClassLoader getClassLoader()
  {
    // Every call may rebuild the loader when the jar has changed. A null loader is returned as is,
    // without another creation attempt.
    if(museproxysourcemodulesClassLoader != null)
      setClassLoader();

    return museproxysourcemodulesClassLoader;
  }
}
