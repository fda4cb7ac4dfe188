/*
 * Base class for cookie configurations: it holds the HttpOnly flag and a priority parsed once at
 * construction. Its static helpers look up a configuration object stored under a name in the proxy
 * options.
 */
package com.soldetix.muse.proxy.cookie;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.util.ICEHttpCookie;

abstract class CookieConfig
{
  private final boolean httpOnly;
  private final ICEHttpCookie.Priority priority;

  CookieConfig(boolean httpOnly, String priority)
  {
    this.httpOnly = httpOnly;
    this.priority = ICEHttpCookie.Priority.fromString(priority);
  }

  boolean isHttpOnly()
  {
    return httpOnly;
  }

  public String getPriority()
  {
    return priority.getValue();
  }

  static <T> T getCookieConfigInstance(String configurationName, Class<T> clazz)
  {
    return getCookieConfigInstance(MuseProxy.getOptions(), configurationName, clazz);
  }

  /**
   * Returns null both when nothing is stored under the name and when the stored object has another
   * type, so callers read null as not configured.
   */
  static <T> T getCookieConfigInstance(Options options, String configurationName, Class<T> clazz)
  {
    Object cookieConfig = options.get(configurationName);
    if(clazz.isInstance(cookieConfig)) {
      return clazz.cast(cookieConfig);
    }
    
    return null;
  }

}
