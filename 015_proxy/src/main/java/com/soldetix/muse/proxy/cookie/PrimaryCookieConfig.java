package com.soldetix.muse.proxy.cookie;

import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.util.ICEHttpCookie;

/**
 * The class that contains configured primary cookie attributes from the options file.
 */
public class PrimaryCookieConfig extends CookieConfig
{
  /**
   * Configuration name in the options file.
   */
  protected static final String CONFIGURATION_NAME = "PRIMARY_COOKIE_CONFIG";

  private final boolean secure;
  private final ICEHttpCookie.SameSite sameSite;

  protected PrimaryCookieConfig(boolean httpOnly, boolean secure, String sameSite, String priority)
  {
    super(httpOnly, priority);
    this.secure = secure;
    this.sameSite = ICEHttpCookie.SameSite.fromString(sameSite);
  }

  /**
   * Gets value saved by {@link PrimaryCookieConfigLoader#saveConfig(Options, PrimaryCookieConfig) }
   *
   * @return loaded instance
   */
  public static PrimaryCookieConfig getInstance()
  {
    // Null when the primary cookie option is disabled or was never saved into the global options.
    return getCookieConfigInstance(CONFIGURATION_NAME, PrimaryCookieConfig.class);
  }

  /**
   * Gets value saved by {@link PrimaryCookieConfigLoader#saveConfig(Options, PrimaryCookieConfig) }
   *
   * @param options options to be used
   * @return loaded instance
   */
  public static PrimaryCookieConfig getInstance(Options options)
  {
    return getCookieConfigInstance(options, CONFIGURATION_NAME, PrimaryCookieConfig.class);
  }

  public boolean isSecure()
  {
    return secure;
  }

  public String getSameSite()
  {
    // The parsed value that is written after "SameSite=" in the Set-Cookie header.
    return sameSite.getValue();
  }
}
