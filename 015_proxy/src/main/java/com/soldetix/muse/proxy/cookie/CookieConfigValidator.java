/*
 * Accepts a cookie setup unless a secondary configuration exists without a primary one; both being
 * null is valid.
 */
package com.soldetix.muse.proxy.cookie;

public final class CookieConfigValidator
{
  private CookieConfigValidator()
  {
  }

  public static boolean validate(PrimaryCookieConfig primaryCookieConfig, SecondaryCookieConfig secondaryCookieConfig)
  {
    return secondaryCookieConfig == null || primaryCookieConfig != null;
  }

}
