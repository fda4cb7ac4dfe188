/*
 * Moves cookies between the client, the proxy's navigation session and the target site. The
 * request filter records host, domain, path and manager address in fields, parses cookies carried
 * in the COOKIE_PARAMETER attribute, stores them in the session and builds the outgoing Cookie
 * header. The reply filter relies on those fields to parse Set-Cookie headers, choose which ones
 * go back to the client, store matching ones in the session and send pending removals. So a
 * request must pass through filter(Request) before its reply passes through filter(Reply), and the
 * cookie list is shared by both passes.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HeaderMuseCookieFilter implements RequestFilter,ReplyFilter
{
  Handler handler;
  Prefs prefs;
 
  HeaderMuseCookie factory;

  /**
   * Cookies collected from the marker on requests and from Set-Cookie headers on replies; the
   * reply pass resets it only when a session exists.
   */
  private Vector cookies = new Vector();
  private String currentDomain = null;
  /**
   * Full lowercased site host, taken before the first label is cut.
   */
  private String currentHost = null;

  /**
   * Path passed as CURRENT_PATH when Set-Cookie headers are parsed; computed in filter(Request).
   */
  private String defaultPath = null;

  /**
   * Navigation manager address with any port removed; cookies passed to the client by pattern get
   * it as their domain.
   */
  private String mnmAddress = null;

  public HeaderMuseCookieFilter(HeaderMuseCookie factory)
  {
    this.factory   = factory;
  }

  public void setPrefs (Prefs prefs)     { this.prefs = prefs; }

  /**
   * Parses the cookie string in the request attribute named marker and appends the result to the
   * shared list. With a session, every cookie in that list is stored there, and domainless ones
   * first get currentDomain under CL or currentHost as host-only otherwise, so both fields must
   * already be set. The attribute is removed so the marker is not reused.
   */
  private void filterMarker(Request request, String marker) throws FilterException
  {
    NavigationSession session = request.getNavigationSession();

    String cookie = (String)request.getAttribute(marker);

    if (cookie != null)
    {
      cookies.addAll(ProxyCookiesProcessor.parseICECookies(cookie,null));

      if (session != null)
      {
        for (int i=0;i<cookies.size();i++)
        {
          ICEHttpCookie oneCookie = (ICEHttpCookie)cookies.get(i);

          if (oneCookie.getDomain() == null || oneCookie.getDomain().length() == 0)
          {
            // Cookie legacy behaviour
            if (Boolean.parseBoolean((String)session.getProperty("CL", false)))
            {
              oneCookie.setDomain(currentDomain);
            }
            else
            {
              oneCookie.setDomain(currentHost);
              oneCookie.setHostOnly(true);
            }
          }
          session.addCookie(oneCookie);
        }
      }
      request.removeAttribute(marker);
    }
  }

  public void filter(Request request) throws FilterException
  {
    // keep only the host part of the navigation manager address
    mnmAddress = (String)request.getAttribute("NavigationManagerAddress");

    // Only the part before the first colon is kept: mnm.example:9090 becomes mnm.example.
    int st = -1;
    if ((mnmAddress != null) && ((st = mnmAddress.indexOf(":")) != -1))
    {
      mnmAddress    = mnmAddress.substring(0,st);
    }

    // Default cookie path from the request path; replaced at the end of this method when CL is
    // set.
    defaultPath = ProxyCookiesProcessor.toDefaultCookiePath(request.getPath());

    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
        // The request host is the fallback when no NativeSiteHost attribute is present.
        if (nativeSiteHost == null || nativeSiteHost.length() == 0)
        {
            nativeSiteHost = request.getHost();
        }

    currentDomain = nativeSiteHost;

    if (currentDomain == null)
    {
      currentDomain = "";
    }
    else
    {
      currentDomain = currentDomain.toLowerCase();
    }

    currentHost = currentDomain;

    // pos > 0 leaves a host without a dot, or one starting with a dot, unchanged.
    int pos = currentDomain.indexOf('.');

    if (pos > 0)
    {
      currentDomain = currentDomain.substring(pos);
    }

    // Runs after currentDomain and currentHost are set because domainless marker cookies take
    // their domain from them.
    filterMarker(request,"COOKIE_PARAMETER");
    
    // An empty result means no cookie applies, which leads to the client's own header being kept
    // or dropped below.
    String newCookieHeader = ProxyCookiesProcessor.prepareCookiesForSession(request,cookies);

    NavigationSession session = request.getNavigationSession();

    if (newCookieHeader.length() > 0)
    {
      request.setHeaderField("Cookie",newCookieHeader);
    }
    else
    if (session != null)
    {            
      // get current active values for CJS and CJSPT
      String cJS = (String)session.getProperty("CJS", false);
            
      if (cJS == null || cJS.length() == 0)
      {
       // The session CJS value wins over the COOKIE_JS option, which wins over the default of
       // true.
       cJS = MuseProxy.getOptions().getString("COOKIE_JS");
      }

      if (cJS == null || cJS.length() == 0)
      {
        cJS = "true";
      }

      String cJSPT = (String)session.getProperty("CJSPT", true);

      // The client's Cookie header is dropped when CJS is anything other than true, or when CJSPT
      // is set at all.
      if (!"true".equalsIgnoreCase(cJS) || cJSPT != null)
      {
        // no cookies on that request
        request.removeHeaderField("Cookie");
      }
    }

    if (session != null && Boolean.parseBoolean((String)session.getProperty("CL", false)))
    {
      // Under CL the path is cut right after its last slash: /a/b/page.html gives /a/b/, and a
      // path with no slash gives /.
      defaultPath = request.getPath();
      int index = defaultPath.lastIndexOf("/");
      if (index == -1)
      {
        defaultPath = "/";
      }
      else
      {
        defaultPath = defaultPath.substring(0, index + "/".length());
      }
    }

  }

  /**
   * Parses each Set-Cookie header with CURRENT_PATH (and CL when set), keeps some header strings
   * for the client and collects every parsed cookie. With a session, matching cookies are stored
   * and queued removals are sent; without one, every collected cookie is sent to the client.
   */
  public void filter(Reply reply) throws FilterException
  {
    NavigationSession session = reply.getNavigationSession();

    if (session != null)
    {
      // With a session, cookies live in the session, so the list starts empty for this reply.
      cookies = new Vector();
    }

    int count = reply.getHeaderValueCount("Set-Cookie");
    boolean cookiePass = false;
    String cPatterns = null;
    List<String> cookiesToKeep = null;

    if (count > 0)
    {
      boolean cookiePassHttpOnly = false;
      boolean cookieLegacy = false;
      if (session != null)
      {
        cPatterns = (String)session.getProperty("CPP", true);
        // Cookie passing needs both CP and Type3 to be true.
        if (Boolean.valueOf((String)session.getProperty("CP", true))
            && Boolean.valueOf((String)session.getProperty("Type3", true)))
        {
          cookiePass = true;
        }

        if ((cPatterns != null && !cPatterns.isEmpty()) || cookiePass)
        {
          // The keep list exists only when patterns are set or passing is on, the same conditions
          // under which it is filled and read.
          cookiesToKeep = new ArrayList<String>();
        }

        cookiePassHttpOnly = Boolean.valueOf((String)session.getProperty("CPHO", true));
        cookieLegacy = Boolean.parseBoolean((String)session.getProperty("CL", false));
      }

      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("CURRENT_PATH", defaultPath);

      if (cookieLegacy)
      {
        parameters.put("CL", "true");
      }

      for (int j=0;j<count;j++)
      {
        String cookieString = reply.getHeaderField("Set-Cookie",j);

        try
        {
          List<ICEHttpCookie> tmpC = ProxyCookiesProcessor.parseSetCookieHeader(cookieString, parameters);

          if (tmpC.size() > 0)
          {
            // Only the first parsed cookie of a header decides whether the header goes to the
            // client.
            ICEHttpCookie iceHttpCookie = tmpC.get(0);

            // Pass cookie in client
            if (cookiePassHttpOnly // passing all type cookies
                    || !iceHttpCookie.isHTTPOnly()) // passing cookie if isn't a HTTP-Only
            {                
              // pass cookies to client that match with rewriting rules
              if ((cPatterns != null && !cPatterns.isEmpty())
                      && MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + iceHttpCookie.getName(), cPatterns))
              {
                  // For a pattern match with a domain and a known manager address, the string sent
                  // to the client carries the manager address as domain; the object gets its own
                  // domain back for session storage, and the header is passed only if that domain
                  // matches currentHost.
                  String origDomain = iceHttpCookie.getDomain();
                  boolean add = true;

                  if (origDomain != null && origDomain.length() > 0 && mnmAddress != null)
                  {
                      iceHttpCookie.setDomain(mnmAddress);
                      cookieString = ProxyCookiesProcessor.getFullCookieString(iceHttpCookie);

                      iceHttpCookie.setDomain(origDomain);

                      if (currentHost == null || !ProxyCookiesProcessor.domainMatches(origDomain, currentHost))
                      {
                          add = false;
                      }
                  }

                  if (add)
                  {
                      cookiesToKeep.add(cookieString);
                  }
              }
              else
              {
                  // pass cookies without a domain to the client when cookie passing is enabled
                  if (cookiePass && (iceHttpCookie.getDomain() == null || iceHttpCookie.getDomain().length() == 0))
                  {
                      // With passing on, domainless cookies that matched no pattern go to the
                      // client as received.
                      cookiesToKeep.add(cookieString);
                  }
              }
            }
          }

          // Every parsed cookie is collected, whatever was decided for the client.
          cookies.addAll(tmpC);

        }
        catch (IllegalArgumentException e)
        {
          // A header that fails to parse is logged and skipped, and later headers are still
          // processed.
          MuseProxy.log (2, this, "Malformed cookie expression. Ignored. (Set-Cookie: " + cookieString + ")");
        }
      }

      // remove old set cookies
      reply.removeHeaderField("Set-Cookie");

      // add the cookies for setting in client
      if (cookiePass || (cPatterns != null && !cPatterns.isEmpty()))
      {
        for (String ck : cookiesToKeep)
        {
          reply.addHeaderField("Set-Cookie", ck);
        }
      }
    }

    if (session != null)
    {
      // add the reply cookies matching the current host to the session
      if (currentHost != null)
      {
        // Domainless cookies become host-only for currentHost; others are stored only when their
        // domain matches currentHost.
        for (int i=0;i<cookies.size();i++)
        {
          ICEHttpCookie oneCookie = (ICEHttpCookie)cookies.get(i);

          String oneCookieDomain = oneCookie.getDomain();
          boolean domainMatches = false;


          if (oneCookieDomain == null || oneCookieDomain.length() == 0)
          {
            // cookie without domain is bound to the current host only
            oneCookie.setDomain(currentHost);
            oneCookie.setHostOnly(true);
            domainMatches = true;
          }
          else
          {
            if (ProxyCookiesProcessor.domainMatches(oneCookieDomain,currentHost))
            {
              domainMatches = true;
            }
          }

          if (domainMatches)
          {
            session.addCookie(oneCookie);
          }
        }
      }

      // sending to the client Cookies for removal
      List<ICEHttpCookie> removeCookies = (List<ICEHttpCookie>)session.getProperty(currentDomain, "UNSET_COOKIES", true);
      // Cookies queued under currentDomain as UNSET_COOKIES become removal headers; the queue is
      // then cleared so each removal is sent once.
      List<String> cookiesForRemoval = ProxyCookiesProcessor.prepareCookiesForRemoval(removeCookies);

      for (int i=0; i < cookiesForRemoval.size(); i++)
      {
        reply.addHeaderField("Set-Cookie",cookiesForRemoval.get(i));
      }

      session.setProperty(currentDomain, "UNSET_COOKIES", null);

    }
    else
    {
      // sending cookies to the client (possible stateless cases)
      List<String> cookiesForSet = ProxyCookiesProcessor.prepareCookiesForSetCookie(cookies);

      // Without a session the client itself has to hold every collected cookie.
      for (int i=0;i<cookiesForSet.size();i++)
      {
        reply.addHeaderField("Set-Cookie",cookiesForSet.get(i));
      }
    }
  }

  public void setHandler (Handler handler) 
  {
    this.handler = handler;
  }

}
