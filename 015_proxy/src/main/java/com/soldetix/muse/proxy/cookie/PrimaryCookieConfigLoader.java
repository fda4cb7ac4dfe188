package com.soldetix.muse.proxy.cookie;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.Options;

/**
 * The class that contains static methods to load and refresh
 * configuration of primary cookie attributes from the options file to {@link Options} enclosures.
 */
public final class PrimaryCookieConfigLoader
{
  private PrimaryCookieConfigLoader()
  {
  }

  /**
   * Gets configuration from options and returns instance for the built configuration
   *
   * @param configuration configuration from options file
   * @return loaded instance or null if configuration not present
   */
  public static PrimaryCookieConfig getCookieConfigInstance(ICEConfiguration configuration)
  {
    // Only "true" in any letter case enables the config; a missing or other value disables it and
    // the method returns null.
    boolean enabled = Boolean.parseBoolean(configuration.getAttributeRawValue(PrimaryCookieConfig.CONFIGURATION_NAME, "enabled"));
    if(enabled) {
      // A missing secure or httpOnly attribute parses as false.
      boolean secure = Boolean.parseBoolean(configuration.getAttributeRawValue(PrimaryCookieConfig.CONFIGURATION_NAME, "secure"));
      boolean httpOnly = Boolean.parseBoolean(configuration.getAttributeRawValue(PrimaryCookieConfig.CONFIGURATION_NAME, "httpOnly"));
      // SameSite and priority are passed on raw and may be null; the config constructor parses
      // them.
      String sameSite = configuration.getAttributeRawValue(PrimaryCookieConfig.CONFIGURATION_NAME, "sameSite");
      String priority = configuration.getAttributeRawValue(PrimaryCookieConfig.CONFIGURATION_NAME, "priority");
      return new PrimaryCookieConfig(httpOnly, secure, sameSite, priority);
    }

    return null;
  }

  /**
   * Saves the loaded configuration as an option to {@link Options} parameter.
   * To retrieve, use method {@link PrimaryCookieConfig#getInstance(Options)}
   *
   * @param options
   * @param primaryCookieConfig
   */
  public static void saveConfig(Options options, PrimaryCookieConfig primaryCookieConfig)
  {
    options.put(PrimaryCookieConfig.CONFIGURATION_NAME, primaryCookieConfig);
  }
  
  
  public static void refreshConfig(Options usedOptions, Options loadedOptions)
  {
    // Copies or removes the primary option so the used options match the newly loaded ones.
    CookieConfigRefresher.refreshCookieConfig(usedOptions, loadedOptions, PrimaryCookieConfig.CONFIGURATION_NAME);
  }
}
