/*
 * Copies one named cookie configuration from newly loaded options into the options in use, or
 * removes it there when the loaded options lack it.
 */
package com.soldetix.muse.proxy.cookie;

import com.soldetix.muse.proxy.core.Options;

interface CookieConfigRefresher
{
  static void refreshCookieConfig(Options usedOptions, Options loadedOptions, String configurationName)
  {
    Object cookieConfig = loadedOptions.get(configurationName);
    if(cookieConfig != null) {
      usedOptions.put(configurationName, cookieConfig);
    } else {
      usedOptions.remove(configurationName);
    }
  }

}
