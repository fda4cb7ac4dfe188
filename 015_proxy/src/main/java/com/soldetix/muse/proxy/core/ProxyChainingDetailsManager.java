/*
 * Decides which upstream proxy, if any, a request should be chained through, and returns its host,
 * port and credentials as a map, or null for a direct connection. The navigation session remembers
 * under "PROXY_USED" whether session-level or global settings were chosen, so later requests in
 * that session reuse that level without choosing again. Session and global settings are gathered
 * separately, then both go through one builder. That builder either evaluates a proxy auto-config
 * script or uses a fixed host and port. The script path picks the first usable PROXY entry that is
 * not in the session's excluded set and splits it into host and port.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.application.sources.AuthorizationScheme;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.mozilla.javascript.JavaScriptException;

public class ProxyChainingDetailsManager
{
  /**
   * Used as the log source tag in useProxyPac.
   */
  public static final String CLASS_NAME="ProxyChainingDetailsManager";

  /**
   * Returns null when no proxy applies: there is no session and the useHttpProxy option is off, or
   * the chosen settings yield no host. A non-null result holds PROXY_HOST (String), PROXY_PORT
   * (Integer, -1 when unparsable) and the three PROXY_AUTHORIZATION_* keys.
   */
  public static Map<String, Object> getProxyChainingDetails(Request request)
  {
    //first, check which proxy level was already chosen for the navigation session
    Map<String, Object> details = null;
    ProxyChainingDetailsLevel proxyUsed = null;

    NavigationSession session = request.getNavigationSession();
    if(session != null)
    {
      String proxyChainingDetailsLevelString = (String)session.getProperty("PROXY_USED",true);
      if(proxyChainingDetailsLevelString != null)
      try
      {
        // An unknown label or any lookup failure is swallowed, leaving proxyUsed null so the level
        // is chosen afresh below.
        proxyUsed = ProxyChainingDetailsLevel.getValueByLabel(proxyChainingDetailsLevelString);
      }catch(Exception e) {}
    }

    if(proxyUsed == null)
    {
      if (session != null)
      {
        // First decision in a session: session settings count only if they produce a non-empty
        // PROXY_HOST.
        details = getSessionProxyChainingDetails(request, session);
        boolean validNavigationSessionProxy = false;

        if (details != null)
        {
          String proxyHost = (String) details.get("PROXY_HOST");
          if (proxyHost != null && proxyHost.length() > 0)
          {
            validNavigationSessionProxy = true;
            if (session != null)
              session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL.getLabel());
          }
        }

        // The global level is recorded even when the global settings also yield null, so later
        // requests in this session go straight to the global branch.
        if(!validNavigationSessionProxy)
        {
          details = getGlobalProxyChainingDetails(request);
          session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel());
        }
      }
      else
      {
        if(MuseProxy.getOptions().useHttpProxy())
          details = getGlobalProxyChainingDetails(request);
      }
    }
    else
    {
      // The recorded level is re-applied with no fallback, so a session-level choice that now
      // yields no host gives a direct connection.
      if(proxyUsed.equals(ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL) && session != null)
      {
        details = getSessionProxyChainingDetails(request, session);
        if(session != null)
          session.setProperty("PROXY_USED",ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL.getLabel());
      }
      else if(proxyUsed.equals(ProxyChainingDetailsLevel.GLOBAL_LEVEL))
      {
        details = getGlobalProxyChainingDetails(request);
        if(session != null)
          session.setProperty("PROXY_USED",ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel());
      }
    }

    return details;
  }

  private static Map<String, Object> getSessionProxyChainingDetails(Request request, NavigationSession session)
  {
    String proxyHost = (String)session.getProperty("PROXY_HOST",true);
    String proxyPort = (String)session.getProperty("PROXY_PORT",true);
    String proxyPac = (String)session.getProperty("PROXY_PAC",true);

    String proxyAuthorizationUserName = (String) session.getProperty("PROXY_AUTHORIZATION_USER_NAME", true);
    String proxyAuthorizationUserPassword = (String) session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", true);
    String proxyAuthorizationScheme  = (String) session.getProperty("PROXY_AUTHORIZATION_SCHEME", true);
    // A missing or empty scheme becomes Basic; global settings always use Basic.
    if( proxyAuthorizationScheme == null || proxyAuthorizationScheme.length() == 0)
      proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();

    // The excluded-proxy set exists only at session level. Entries are compared against normalized
    // "host:port" tokens in useProxyPac.
    Object proxiesBlackSetRaw = session.getProperty("PROXIES_BLACK_SET", true);
    Set<String> proxiesBlackSet = null;

    if(proxiesBlackSetRaw != null)
      proxiesBlackSet = (Set<String>)proxiesBlackSetRaw;


    return getProxyChainingDetails(request, proxyHost, proxyPort, proxyPac, proxyAuthorizationUserName,
            proxyAuthorizationUserPassword, proxyAuthorizationScheme, proxiesBlackSet);
  }

  private static Map<String, Object> getGlobalProxyChainingDetails(Request request)
  {
    String proxyHost = MuseProxy.getOptions().getString("PROXY_HOST");
    String proxyPort = MuseProxy.getOptions().getString("PROXY_PORT");
    String proxyPac = MuseProxy.getOptions().getString("PROXY_PAC");

    String proxyAuthorizationUserName = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
    String proxyAuthorizationUserPassword = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");
    String proxyAuthorizationScheme  = AuthorizationScheme.Basic.toString();

    return getProxyChainingDetails(request, proxyHost, proxyPort, proxyPac, proxyAuthorizationUserName,
            proxyAuthorizationUserPassword, proxyAuthorizationScheme, null);
  }

  /**
   * A non-empty proxyPac takes precedence. Host and port are then passed only as extra properties
   * to the script and are never used directly, even when the script fails.
   */
  private static Map<String, Object> getProxyChainingDetails(Request request, String proxyHost, String proxyPort, String proxyPac,
                                                             String proxyAuthorizationUserName, String proxyAuthorizationUserPassword,
                                                             String proxyAuthorizationScheme, Set<String> proxiesBlackSet)
  {
    Map<String, Object> details = null;
    if (proxyPac != null && proxyPac.length() > 0)
    {
      Map<String,String> additionalProperties = new HashMap<String,String>(2);
      additionalProperties.put("PROXY_HOST",proxyHost);
      additionalProperties.put("PROXY_PORT",proxyPort);

      try
      {
        // Any exception from evaluation or parsing leaves details null, which callers receive as a
        // direct connection.
        details = useProxyPac(request, proxyPac, additionalProperties, proxiesBlackSet);
      }
      catch(Exception e)
      {
      }

      if(details != null) {
        details.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
        details.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
        details.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
      }

      return details;
    }

    // Fixed-host path: proxyPort "8080" gives 8080, while null or "abc" throws
    // NumberFormatException and gives -1.
    if(proxyHost != null && proxyHost.length() > 0)
    {
      details = new HashMap<String, Object>();
      details.put("PROXY_HOST",proxyHost);

      try
      {
        details.put("PROXY_PORT",Integer.parseInt(proxyPort));
      }catch (NumberFormatException e)
      {
        details.put("PROXY_PORT",-1);
      }
    }

    if(details != null) {
      details.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
      details.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
      details.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
    }

    return details;
  }

  /**
   * Throws on a script error, a malformed PAC URL, or a chosen entry with no colon. Returns null
   * when DIRECT is reached first or no acceptable PROXY entry exists.
   */
  private static Map<String, Object> useProxyPac(Request request, String proxyPac, Map<String,String> additionalProperties, Set<String> proxiesBlackSet) throws Exception
  {
    String result = "DIRECT";
    String proxyHost = null;
    String proxyPort = null;
    boolean verifyBlackSet = (proxiesBlackSet != null && proxiesBlackSet.size() > 0);
    Map<String, Object> proxyChainingDetails = new HashMap<String, Object>();

    // The NativeSiteURL/NativeSiteHost attributes take priority over the request's own URL and
    // host, so the script is evaluated for the target site.
    String nativeSiteURL = (String)request.getAttribute("NativeSiteURL");
    if(nativeSiteURL == null || nativeSiteURL.length() == 0)
      nativeSiteURL = request.getURL();
    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    if(nativeSiteHost == null || nativeSiteHost.length() == 0)
      nativeSiteHost = request.getHost();

    try
    {
      result = MuseProxy.getProxyPACInterpreter().findProxyForURL(new URL(proxyPac), nativeSiteURL, nativeSiteHost, additionalProperties);
    }
    catch (JavaScriptException e)
    {
      result = "DIRECT";
      if(request.handler != null)
        MuseProxy.log(2,CLASS_NAME,"[connection.id=" + request.handler.getId() + "] JavaScript error: " + e.toString());
      throw new Exception(e.getMessage());
    }
    catch (java.net.MalformedURLException e)
    {
      result = "DIRECT";
      if(request.handler != null)
        MuseProxy.log(2,CLASS_NAME,"[connection.id=" + request.handler.getId() + "] Malformed proxy.pac URL(" + proxyPac + "): " + e.toString());
      throw new Exception(e.getMessage());
    }

    String proxyToken = null;
    // The script result is a ";"-separated list such as "PROXY a:3128; PROXY b; DIRECT", walked in
    // order. The first PROXY entry not excluded wins, DIRECT stops the walk with null, and other
    // entry kinds are skipped.
    StringTokenizer tokenizer = new StringTokenizer(result,";");
    while(tokenizer.hasMoreTokens())
    {
      String nextToken = tokenizer.nextToken().trim();
      if(nextToken.startsWith("PROXY"))
      {
        nextToken = nextToken.substring("PROXY".length()).trim();
        // Default port: "[::1]" becomes "[::1]:80" and "b" becomes "b:80". Entries that already
        // have a port, such as "[::1]:8080" or "a:3128", are unchanged.
        if(nextToken.startsWith("["))
        {
          if(nextToken.endsWith("]"))
            nextToken += ":80";
        }
        else
        {
          if(nextToken.lastIndexOf(":") == -1)
            nextToken += ":80";
        }

        // The exclusion test uses the normalized token, so set entries must carry the port, for
        // example "b:80" rather than "b".
        if(!verifyBlackSet || !proxiesBlackSet.contains(nextToken))
        {
          proxyToken = nextToken;
          break;
        }
      }
      else if(nextToken.equalsIgnoreCase("DIRECT"))
      {
        proxyToken = null;
        break;
      }
    }

    if(proxyToken == null)
      return null;

    int start = 0;
    // Splitting at the last colon keeps the inner colons of a bracketed IPv6 host: "[::1]:8080"
    // gives host "[::1]", brackets kept, and port 8080.
    int end = proxyToken.lastIndexOf(":");
    // Reached only by a bracketed entry that neither ends in "]" nor contains a colon, such as
    // "[abc", since every other entry was given ":80".
    if(end == -1)
    {
      if(request.handler != null)
        MuseProxy.log(2,CLASS_NAME,"[connection.id=" + request.handler.getId() + "] Invalid proxy specification in proxy.pac file. No port specified: '" + proxyToken + "'.");
      throw new Exception("Invalid proxy specification in proxy.pac file. No port specified: '" + proxyToken + "'.");
    }

    proxyHost = proxyToken.substring(start, end).trim();
    start = end + ":".length();
    proxyChainingDetails.put("PROXY_HOST", proxyHost);

    // A non-numeric port is stored as -1 rather than failing. proxyPort keeps the raw text for the
    // log line below.
    try
    {
      proxyPort = proxyToken.substring(start).trim();
      proxyChainingDetails.put("PROXY_PORT", Integer.parseInt(proxyPort));
    }
    catch (Exception e)
    {
      proxyChainingDetails.put("PROXY_PORT", -1);
    }

    // The message is built only when bit 8 of the logging level mask is set.
    if(request.handler != null && MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8)
      MuseProxy.log(8,CLASS_NAME,"[connection.id=" + request.handler.getId() + "] Using proxy: \"" + proxyHost + ":" + proxyPort + "\"\tfor target site host: \"" + nativeSiteHost + "\".");

    return proxyChainingDetails;
  }
}
