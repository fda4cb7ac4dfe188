package com.soldetix.muse.proxy.cookie;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.Options;

import java.util.Optional;

/**
 * The class that contains static methods to load and refresh
 * configuration of secondary cookie attributes from the options file to {@link Options} enclosures.
 */
public final class SecondaryCookieConfigLoader
{
  /**
   * Used when secondary cookies are enabled but the prefix is missing or blank.
   */
  protected static final String DEFAULT_PREFIX = "http_";

  private SecondaryCookieConfigLoader()
  {
  }

  /**
   * Gets configuration from options and returns instance for the built configuration
   *
   * @param configuration configuration from options file
   * @return loaded instance or null if configuration not present
   */
  public static SecondaryCookieConfig getCookieConfigInstance(ICEConfiguration configuration)
  {
    // Null when disabled; when enabled, an instance is always returned, with the default prefix if
    // needed.
    return parseAndGetPrefixAttribute(configuration).map(prefix -> mapToInstance(configuration, prefix)).orElse(null);
  }

  /**
   * Saves the loaded configuration as an option to {@link Options} parameter.
   * To retrieve, use method {@link SecondaryCookieConfig#getInstance(Options)}
   *
   * @param options
   * @param secondaryCookieConfig
   */
  public static void saveConfig(Options options, SecondaryCookieConfig secondaryCookieConfig)
  {
    options.put(SecondaryCookieConfig.CONFIGURATION_NAME, secondaryCookieConfig);
  }

  protected static Optional<String> parseAndGetPrefixAttribute(ICEConfiguration configuration)
  {
    // Only "true" in any letter case enables secondary cookies; a missing value disables them.
    boolean enabled = Boolean.parseBoolean(configuration.getAttributeRawValue(SecondaryCookieConfig.CONFIGURATION_NAME, "enabled"));
    if(enabled) {
      String prefix = configuration.getAttributeRawValue(SecondaryCookieConfig.CONFIGURATION_NAME, "prefix");
      // A whitespace-only prefix is replaced by the default; a non-blank prefix is kept untrimmed,
      // so " x_" keeps its leading space.
      if(prefix == null || prefix.trim().isEmpty()) {
        return Optional.of(DEFAULT_PREFIX);
      }
      return Optional.of(prefix);
    } else {
      // An empty Optional marks secondary cookies as disabled for every caller.
      return Optional.empty();
    }
  }

  private static SecondaryCookieConfig mapToInstance(ICEConfiguration configuration, String prefix)
  {
    // A missing httpOnly attribute parses as false.
    boolean httpOnly = Boolean.parseBoolean(configuration.getAttributeRawValue(SecondaryCookieConfig.CONFIGURATION_NAME, "httpOnly"));
    String priority = configuration.getAttributeRawValue(SecondaryCookieConfig.CONFIGURATION_NAME, "priority");
    return new SecondaryCookieConfig(prefix, httpOnly, priority);
  }
  
  public static void refreshConfig(Options usedOptions, Options loadedOptions)
  {
    // Copies or removes the secondary option so the used options match the newly loaded ones.
    CookieConfigRefresher.refreshCookieConfig(usedOptions, loadedOptions, SecondaryCookieConfig.CONFIGURATION_NAME);
  }
}
