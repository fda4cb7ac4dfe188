/*
 * Writes the proxy's session and proxy-ID cookies as Set-Cookie headers on a reply, can expire the
 * session cookies, and can put the session cookie into a request's Cookie header. Each public
 * entry point handles a primary cookie first, named by the session manager or the ID_KEYWORD
 * property and shaped by PrimaryCookieConfig. It then handles a secondary cookie, whose prefixed
 * name and attributes come from SecondaryCookieConfig when one is stored in the options. Cookies
 * are assembled through ICEHttpCookieBuilder and serialized by convertToSetCookieHeader.
 */
package com.soldetix.muse.proxy.cookie;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

/**
 * This class contains static methods that process cookie header within the
 * HTTP Response: setting and unsetting single and multiple cookies relevant to
 * the proxy.
 *
 */
public final class CookieConfigProcessor
{
  /**
   * A very pretty old cookie expiration date.
   */
  private static final String ANCIENT_COOKIE_EXPIRATION_DATE = MuseProxyDateUtils.getDateString(10000L, "EEE, dd MMM yyyy HH:mm:ss z", WebModule.DEFAULT_HTTP_DATE_HEADER_LOCALE, "GMT");

  private CookieConfigProcessor()
  {
  }

  public static void setSessionCookieHeader(Request request, Reply reply, String proxyFQDN, String sessionID)
  {
    // A null proxyFQDN writes no cookie at all. A host name without a dot is kept, but as a null
    // domain, which drops the Domain attribute: "proxy.example.org" gives
    // Domain=proxy.example.org, while "localhost" gives a host-only cookie.
    if(proxyFQDN != null) {
      if(proxyFQDN.indexOf('.') == -1) {
        proxyFQDN = null;
      }
      // Primary before secondary, so the headers are added in that order. The primary call may
      // skip itself for a secure config on an HTTP request; the secondary call never checks the
      // request.
      setPrimarySessionCookie(request, reply, proxyFQDN, sessionID);
      setSecondarySessionCookieIfEnabled(reply, proxyFQDN, sessionID);
    }
  }

  /**
   * Sets the Cookie header to the session cookie and, when secondary cookies are configured, a
   * prefixed copy with the same ID. With name SID, prefix http_ and ID abc, the value is "SID=abc;
   * http_SID=abc".
   */
  public static void setSessionCookieHeader(Request request, String sessionID)
  {
    String secondarySessionCookie = getSecondarySessionCookie(sessionID);
    String primarySessionCookie = SessionManager.getSessionCookieName() + "=" + sessionID;
    request.setHeaderField("Cookie", primarySessionCookie + secondarySessionCookie);
  }

  /**
   * Returns an empty string, not null, when no secondary config is stored, so the caller's
   * concatenation adds nothing.
   */
  private static String getSecondarySessionCookie(String sessionID)
  {
    String secondarySessionCookieName = SecondaryCookieConfig.getSessionCookieName();
    if(secondarySessionCookieName != null) {
      return "; " + secondarySessionCookieName + "=" + sessionID;
    }
    return "";
  }

  /**
   * Same FQDN rules as for the session cookie: null skips both cookies, and a dotless host yields
   * no Domain attribute.
   */
  public static void setProxyIDCookieHeader(Request request, Reply reply, String proxyFQDN, String museProxyID)
  {
    if(proxyFQDN != null) {
      if(proxyFQDN.indexOf('.') == -1) {
        proxyFQDN = null;
      }
      setPrimaryProxyCookieID(request, reply, proxyFQDN, museProxyID);
      setSecondaryProxyCookieIDIfEnabled(reply, proxyFQDN, museProxyID);
    }
  }

  /**
   * Expire session cookies explicitly by reply.
   *
   * @param request
   * @param reply
   * @param proxyFQDN
   * @param sessionID
   */
  public static void setExpiredSessionCookieHeader(Request request, Reply reply, String proxyFQDN, String sessionID)
  {
    if(proxyFQDN != null) {
      if(proxyFQDN.indexOf('.') == -1) {
        proxyFQDN = null;
      }
      // Both cookies get the fixed expiration date far in the past, so browsers discard them. The
      // value still carries the session ID.
      setExpiredPrimarySessionCookie(request, reply, proxyFQDN, sessionID, ANCIENT_COOKIE_EXPIRATION_DATE);
      setExpiredSecondarySessionCookieIfEnabled(reply, proxyFQDN, sessionID, ANCIENT_COOKIE_EXPIRATION_DATE);
    }
  }

  /**
   * Returns null when no secondary configuration is stored.
   */
  public static String getSecondarySessionCookieName()
  {
    return SecondaryCookieConfig.getSessionCookieName();
  }

  public static String getSecondaryProxyIDCookieName()
  {
    return SecondaryCookieConfig.getProxyIDCookieName();
  }

  private static void setPrimarySessionCookie(Request request, Reply reply, String domain, String sessionID)
  {
    // The config may be null when none is stored. The cookie then carries only name, value, domain
    // and the default path.
    PrimaryCookieConfig primaryCookieConfig = PrimaryCookieConfig.getInstance();
    if(primaryCookieMustNotBeSet(request, primaryCookieConfig)) {
      return;
    }
    String sessionCookieName = SessionManager.getSessionCookieName();
    setCookie(primaryCookieConfig, reply, sessionCookieName, sessionID, domain);
  }

  /**
   * Public and without the dotless-host check, so a domain passed in directly is written as given.
   * Only HttpOnly and Priority come from the config; the secondary cookie never gets Secure or
   * SameSite.
   */
  public static void setSecondarySessionCookieIfEnabled(Reply reply, String domain, String sessionID)
  {
    SecondaryCookieConfig secondaryCookieConfig = SecondaryCookieConfig.getInstance();
    if(secondaryCookieConfig != null) {
      String secondarySessionCookieName = SecondaryCookieConfig.getSessionCookieName(secondaryCookieConfig);
      ICEHttpCookie cookie = new ICEHttpCookieBuilder(secondarySessionCookieName, sessionID).secondaryCookieConfig(secondaryCookieConfig).domain(domain).build();

      setCookie(reply, cookie);
    }
  }

  private static void setPrimaryProxyCookieID(Request request, Reply reply, String domain, String museProxyID)
  {
    PrimaryCookieConfig primaryCookieConfig = PrimaryCookieConfig.getInstance();
    if(primaryCookieMustNotBeSet(request, primaryCookieConfig)) {
      return;
    }
    String museProxyIDCookieName = getMuseProxyIDCookieName();
    setCookie(primaryCookieConfig, reply, museProxyIDCookieName, museProxyID, domain);
  }

  private static void setSecondaryProxyCookieIDIfEnabled(Reply reply, String domain, String museProxyID)
  {

    SecondaryCookieConfig secondaryCookieConfig = SecondaryCookieConfig.getInstance();
    if(secondaryCookieConfig != null) {
      String secondaryProxyIDCookieName = SecondaryCookieConfig.getProxyIDCookieName(secondaryCookieConfig);
      // Sets HttpOnly and Priority explicitly, which matches what secondaryCookieConfig would
      // apply.
      ICEHttpCookie cookie = new ICEHttpCookieBuilder(secondaryProxyIDCookieName, museProxyID).domain(domain).httpOnly(secondaryCookieConfig.isHttpOnly()).priority(secondaryCookieConfig.getPriority()).build();

      setCookie(reply, cookie);
    }
  }

  private static void setExpiredPrimarySessionCookie(Request request, Reply reply, String domain, String sessionID, String expirationDate)
  {
    PrimaryCookieConfig primaryCookieConfig = PrimaryCookieConfig.getInstance();
    if(primaryCookieMustNotBeSet(request, primaryCookieConfig)) {
      return;
    }
    String sessionCookieName = SessionManager.getSessionCookieName();
    ICEHttpCookieBuilder cookieBuilder = new ICEHttpCookieBuilder(sessionCookieName, sessionID).domain(domain).expirationDate(expirationDate);

    // The config can still be null here, because primaryCookieMustNotBeSet only blocks when a
    // config exists.
    if(primaryCookieConfig != null) {
      cookieBuilder.primaryCookieConfig(primaryCookieConfig);
    }

    setCookie(reply, cookieBuilder.build());
  }

  private static void setExpiredSecondarySessionCookieIfEnabled(Reply reply, String domain, String sessionID, String expirationDate)
  {
    SecondaryCookieConfig secondaryCookieConfig = SecondaryCookieConfig.getInstance();
    if(secondaryCookieConfig != null) {
      String secondarySessionCookieName = SecondaryCookieConfig.getSessionCookieName(secondaryCookieConfig);
      ICEHttpCookie cookie = new ICEHttpCookieBuilder(secondarySessionCookieName, sessionID).domain(domain).expirationDate(expirationDate).secondaryCookieConfig(secondaryCookieConfig).build();

      setCookie(reply, cookie);
    }
  }

  /**
   * Clears the MissingCookieID request attribute only when a primary config exists and requires
   * Secure; otherwise the attribute stays.
   */
  public static void unsetCookieIDIfPresent(Request request)
  {
    Object cookieIDMissing = request.getAttribute("MissingCookieID");
    if(cookieIDMissing != null) {
      PrimaryCookieConfig pcc = PrimaryCookieConfig.getInstance();
      if(pcc != null && pcc.isSecure()) {
        request.removeAttribute("MissingCookieID");
      }
    }
  }
  
  /**
   * Clears MissingCookieID whatever the cookie configuration says.
   */
  public static void unsetCookieIDIgnoreConfig(Request request)
  {
    Object cookieIDMissing = request.getAttribute("MissingCookieID");
    if(cookieIDMissing != null) {
      request.removeAttribute("MissingCookieID");

    }
  }

  /**
   * True only when a primary config exists, requires Secure, and isHTTPRequest holds for the
   * request. With no config it is false, so the cookies are still written.
   */
  static boolean primaryCookieMustNotBeSet(Request request, PrimaryCookieConfig primaryCookieConfig)
  {
    return primaryCookieConfig != null && primaryCookieConfig.isSecure() && MuseProxyServerUtils.isHTTPRequest(request);
  }

  /**
   * No expiration date is set, so the result is a session cookie that lasts until the browser
   * discards it. Primary attributes are applied only when a config is present.
   */
  private static void setCookie(PrimaryCookieConfig primaryCookieConfig, Reply reply, String cookieName, String cookieValue, String domain)
  {

    ICEHttpCookieBuilder builder = new ICEHttpCookieBuilder(cookieName, cookieValue).domain(domain);
    if(primaryCookieConfig != null) {
      builder.primaryCookieConfig(primaryCookieConfig);
    }

    setCookie(reply, builder.build());
  }

  private static String getMuseProxyIDCookieName()
  {
    // Same property that SecondaryCookieConfig prefixes, so the primary and secondary ID cookie
    // names stay in step.
    return Constants.getProperty("ID_KEYWORD");
  }

  private static void setCookie(Reply reply, ICEHttpCookie cookie)
  {
    reply.addHeaderField("Set-Cookie", convertToSetCookieHeader(cookie));
  }

  /**
   * Converts specified cookie to "Set-Cookie" header format.
   * <br><br>Cookie JavaScript format: name=value[; attribute[=value]][; attribute[=value]]...
   * <br>For example: myName=myValue; domain=mydomain.example; path=/; samesite=none; secure; HTTPonly
   * @param cookie cookie
   * @return cookie in format suitable for "Set-Cookie" header. 
   * Very last attribute do not necessarily have ending something like ';'
   */
  private static String convertToSetCookieHeader(ICEHttpCookie cookie)
  {
    // Attributes are appended in a fixed order: Domain, Path, Expires, Secure, HttpOnly, SameSite,
    // Priority, each preceded by "; ". For example, name SID, value abc, domain a.b, path / with
    // Secure and HttpOnly gives "SID=abc; Domain=a.b; Path=/; Secure; HttpOnly".
    StringBuilder cookieString = new StringBuilder();
    cookieString.append(cookie.getName());
    cookieString.append("=");
    cookieString.append(cookie.getValue());
    final String domain = cookie.getDomain();
    if(domain != null) {
      cookieString.append("; Domain=");
      cookieString.append(domain);
    }
    // Path is always written; cookies made by the builder default it to "/".
    cookieString.append("; Path=");
    cookieString.append(cookie.getPath());
    final String expirationDate = cookie.getExpirationDate();
    // An empty expiration string is treated like null, leaving a session cookie.
    if(expirationDate != null && !expirationDate.isEmpty()) {
      cookieString.append("; Expires=");
      cookieString.append(expirationDate);
    }
    if(cookie.getSecure()) {
      cookieString.append("; Secure");
    }
    if(cookie.isHTTPOnly()) {
      cookieString.append("; HttpOnly");
    }
    final String sameSite = cookie.getSameSite();
    if(sameSite != null) {
      cookieString.append("; SameSite=");
      cookieString.append(sameSite);
    }
    final String priority = cookie.getPriority();
    if(priority != null) {
      cookieString.append("; Priority=");
      cookieString.append(priority);
    }
    return cookieString.toString();
  }
}
