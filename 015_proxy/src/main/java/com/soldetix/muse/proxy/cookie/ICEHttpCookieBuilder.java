/*
 * Collects cookie attributes through chained setters and creates an ICEHttpCookie from them in
 * build. Path defaults to "/", the other strings to null and the flags to false. The config
 * methods copy attributes from a stored configuration and overwrite earlier values, so whichever
 * call comes last wins.
 */
package com.soldetix.muse.proxy.cookie;

import com.soldetix.muse.proxy.util.ICEHttpCookie;

/**
 * The builder that covers {@link ICEHttpCookie} fields
 */
public class ICEHttpCookieBuilder
{
  private static final String DEFAULT_PATH = "/";

  private String name = null;
  private String value = null;
  private String domain = null;
  private String path = DEFAULT_PATH;
  private String expirationDate = null;
  private String sameSite = null;
  private String priority = null;
  private boolean httpOnly = false;
  private boolean secure = false;

  public ICEHttpCookieBuilder(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public ICEHttpCookieBuilder domain(String domain)
  {
    this.domain = domain;
    return this;
  }

  public ICEHttpCookieBuilder path(String path)
  {
    this.path = path;
    return this;
  }

  public ICEHttpCookieBuilder expirationDate(String expirationDate)
  {
    this.expirationDate = expirationDate;
    return this;
  }

  /**
   * Sets the SameSite attribute.
   * @param sameSite possible values are none, strict and lax
   * @return current instance of {@link ICEHttpCookieBuilder}
   */
  public ICEHttpCookieBuilder sameSite(String sameSite)
  {
    this.sameSite = sameSite;
    return this;
  }

  public ICEHttpCookieBuilder priority(String priority)
  {
    this.priority = priority;
    return this;
  }

  public ICEHttpCookieBuilder httpOnly(boolean httpOnly)
  {
    this.httpOnly = httpOnly;
    return this;
  }

  public ICEHttpCookieBuilder secure(boolean secure)
  {
    this.secure = secure;
    return this;
  }

  /**
   * Copies SameSite, Secure, HttpOnly and Priority. A null argument throws NullPointerException,
   * which is why callers check for null first.
   */
  public ICEHttpCookieBuilder primaryCookieConfig(PrimaryCookieConfig primaryCookieConfig)
  {
    sameSite = primaryCookieConfig.getSameSite();
    secure = primaryCookieConfig.isSecure();
    return cookieConfig(primaryCookieConfig);
  }

  /**
   * Copies only HttpOnly and Priority, so Secure stays false and SameSite unset unless they are
   * set explicitly.
   */
  public ICEHttpCookieBuilder secondaryCookieConfig(SecondaryCookieConfig secondaryCookieConfig)
  {
    return cookieConfig(secondaryCookieConfig);
  }

  private ICEHttpCookieBuilder cookieConfig(CookieConfig cookieConfig)
  {
    httpOnly = cookieConfig.isHttpOnly();
    priority = cookieConfig.getPriority();
    return this;
  }

  /**
   * Each call makes a new cookie from the current fields, so one builder can produce several
   * cookies.
   */
  public ICEHttpCookie build()
  {
    ICEHttpCookie cookie = new ICEHttpCookie(name, value);
    cookie.setDomain(domain);
    cookie.setPath(path);
    cookie.setExpirationDate(expirationDate);
    cookie.setSameSite(sameSite);
    cookie.setPriority(priority);
    cookie.setHTTPOnly(httpOnly);
    cookie.setSecure(secure);
    return cookie;
  }
}
