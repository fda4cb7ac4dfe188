package com.soldetix.muse.proxy.cookie;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.session.SessionManager;

/**
 * The class that contains configured secondary cookie attributes from the options file.
 */
public class SecondaryCookieConfig extends CookieConfig
{
  /**
   * Configuration name in the options file.
   */
  protected static final String CONFIGURATION_NAME = "SECONDARY_COOKIE_CONFIG";

  private final String prefix;

  protected SecondaryCookieConfig(String prefix, boolean httpOnly, String priority)
  {
    super(httpOnly, priority);
    this.prefix = prefix;
  }

  protected String getPrefix()
  {
    return prefix;
  }

  /**
   * Gets value saved by {@link SecondaryCookieConfigLoader#saveConfig(Options, SecondaryCookieConfig)}
   *
   * @return loaded instance
   */
  public static SecondaryCookieConfig getInstance()
  {
    return getCookieConfigInstance(CONFIGURATION_NAME, SecondaryCookieConfig.class);
  }

  /**
   * Gets value saved by {@link SecondaryCookieConfigLoader#saveConfig(Options, SecondaryCookieConfig)}
   *
   * @param options options to be used
   * @return loaded instance
   */
  public static SecondaryCookieConfig getInstance(Options options)
  {
    return getCookieConfigInstance(options, CONFIGURATION_NAME, SecondaryCookieConfig.class);
  }

  /**
   * Builds proxyID cookie name from config in the options file.
   *
   * @param configuration configuration from the options file
   * @param proxyIDCookieName the name of the proxy ID cookie
   * @return proxyID cookie name
   */
  public static String getProxyIDCookieName(final ICEConfiguration configuration, final String proxyIDCookieName)
  {
    // Reads the prefix straight from the file, not from saved options. With secondary cookies
    // enabled and no prefix, the name is "http_" plus proxyIDCookieName; when they are disabled,
    // the result is null.
    return SecondaryCookieConfigLoader.parseAndGetPrefixAttribute(configuration).map(prefix -> prefix +  proxyIDCookieName).orElse(null);
  }

  /**
   * Prefixes session cookie name
   *
   * @param secondaryCookieConfig configuration to use
   * @return prefixed session cookie name
   */
  public static String getSessionCookieName(SecondaryCookieConfig secondaryCookieConfig)
  {
    // For example, prefix "http_" and session cookie name "S" give "http_S".
    return getPrefixedCookieName(secondaryCookieConfig, SessionManager.getSessionCookieName());
  }

  public static String getProxyIDCookieName()
  {
    // Passing null makes the lookup use the instance in the global options; the result is null
    // when secondary cookies are disabled.
    return getPrefixedCookieName(null, getMuseProxyIDCookieName());
  }

  public static String getSessionCookieName()
  {
    return getPrefixedCookieName(null, SessionManager.getSessionCookieName());
  }

  public static String getProxyIDCookieName(SecondaryCookieConfig secondaryCookieConfig)
  {
    return getPrefixedCookieName(secondaryCookieConfig, getMuseProxyIDCookieName());
  }

  private static String getMuseProxyIDCookieName()
  {
    return Constants.getProperty("ID_KEYWORD");
  }

  private static String getPrefixedCookieName(SecondaryCookieConfig secondaryCookieConfig, String cookieName)
  {
    // A null argument falls back to the globally saved instance.
    if(secondaryCookieConfig == null) {
      secondaryCookieConfig = SecondaryCookieConfig.getInstance();
    }
    if(secondaryCookieConfig != null) {
      // The prefix is prepended as is, with no separator added.
      String secondarySessionCookieName = secondaryCookieConfig.getPrefix() + cookieName;
      return secondarySessionCookieName;
    }
    // Null signals that secondary cookies are disabled; callers check it before building header
    // text.
    return null;
  }

  public static String getConfiguredPrefix()
  {
    SecondaryCookieConfig secondaryCookieConfig = getInstance();
    if(secondaryCookieConfig != null) {
      return secondaryCookieConfig.getPrefix();
    }
    // Null when secondary cookies are disabled.
    return null;
  }
}
