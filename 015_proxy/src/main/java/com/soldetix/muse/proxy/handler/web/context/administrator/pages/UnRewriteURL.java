/*
 * Takes a rewritten proxy URL from the "value" request parameter and works out which rewriting
 * form produced it. It then restores the native URL, collects the connection settings carried with
 * it, and renders the result as an admin page through an XSL stylesheet. constructPage drives the
 * flow: it URL-decodes the input, tries type 2 unrewriting, then type 3 host-based unrewriting
 * against candidate proxy host names, and otherwise falls back to type 1. The chosen branch fills
 * one RewrittenURLData holder through unrewriteType1RewrittenURL or unrewriteType23RewrittenURL,
 * and both end in extractParametersToRewrittenURLData. serializeURLData writes the holder into
 * adminPageDocument, and the stylesheet output is kept in pageContent, so getPage returns null
 * until constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnRewriteURL extends WebModuleAdministratorPage
{
  /**
   * Stylesheet applied to adminPageDocument as the last step of constructPage.
   */
  private static String PAGE_STYLESHEET = "ProxyAdminUnRewriteURL.xsl";
  /**
   * Rendered page text, set only at the end of constructPage; while it is null, getPage returns
   * null instead of bytes.
   */
  private String pageContent = null;

  /**
   * Only hands the owning module and the request to the base page; constructPage must be called
   * before getPage has anything to return.
   */
  public UnRewriteURL(WebModuleAdministrator _webModuleAdministrator, Request _handledRequest)
  {
    super(_webModuleAdministrator, _handledRequest);
  }

  //method overridden from WebModuleAdministratorPage
  public void constructPage()
  {
    /* Get parameters */
    String action = null;
    // Only the first value of "do" counts; a missing value or anything other than "unrewriteUrl"
    // skips all unrewriting, and the page is rendered with just the active tab and an empty
    // URL_UTILS node.
    List<String> parameterValues = handledRequest.getParameter("do", true);
    if(parameterValues != null && !parameterValues.isEmpty())
      action = parameterValues.get(0);

    // Messages carry an "ERR:" prefix that is stripped before display; the two paths that append
    // one exclude each other, so at most one message is shown.
    StringBuilder errorMessage = new StringBuilder();
    String rewrittenURL = null;
    // Filled by whichever branch runs and serialized in every case, even when no unrewriting
    // happened.
    RewrittenURLData rewrittenURLData = new RewrittenURLData();

    /* Unrewrite URL */
    if(action != null && action.equals("unrewriteUrl"))
    {
      /* Get value parameter */
      parameterValues = handledRequest.getParameter("value", true);
      // A missing or empty "value" parameter leaves rewrittenURL null, so the form renders without
      // results.
      if(parameterValues != null && !parameterValues.isEmpty())
        rewrittenURL = parameterValues.get(0);

      if(rewrittenURL != null)
      {

        // The input is decoded once as UTF-8; a malformed escape such as a lone "%" makes
        // URLDecoder throw, which leaves the field null so no unrewriting is tried and only the
        // error is rendered.
        try { rewrittenURLData.rewrittenURL = URLDecoder.decode(rewrittenURL, "UTF-8"); }
        catch(Exception e) { rewrittenURLData.rewrittenURL = null; errorMessage.append("ERR:  An invalid value has been entered for the Rewritten URL field."); }
        // An input that decodes to an empty string is also skipped silently, with no error.
        if (rewrittenURLData.rewrittenURL != null && rewrittenURLData.rewrittenURL.length() > 0)
        {
          /* get parameters from URL */
          HashMap<String, String> museParameters = new HashMap<String, String>();

          /* get "Unrewritten" URL */
          rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType2(rewrittenURLData.rewrittenURL, museParameters, null);
          // museParameters has just been filled by the type 2 attempt; a non-empty map is taken as
          // a type 2 match, which skips both the host-based and the type 1 attempts.
          rewrittenURLData.type1RewrittenURL = false;
          boolean type3 = false;
          if (museParameters.size() == 0) {
            // A result of 1 means the host-based (type 3) form is worth trying; -1 records a
            // separator error; any other value goes straight to the type 1 fallback below.
            int eval = MuseProxyServerUtils.couldBeType3(rewrittenURLData.rewrittenURL, handledRequest);
            if (eval == 1) {
              LinkedList<String> proxyFQDNs = new LinkedList<String>();
              // The configured server names are copied into a fresh list, so adding the session's
              // host below leaves the shared option untouched.
              proxyFQDNs.addAll((List<String>)(MuseProxy.getOptions().get("SERVER_NAMES_SPLIT")));
              /* Get FQDN from the client session */
              ClientSession cSession =  handledRequest.getSession();
              if(cSession !=null)
              {
                String proxyFQDN = (String) cSession.getProperty("", "MyHostAddress");
                //if proxyFQDN is empty - it use proxyFQDN from proxy configure
                if (proxyFQDN!=null && proxyFQDN.length() > 0) {
                  try {
                    URL proxyFQDNURL = new URL("http://"+proxyFQDN);
                    proxyFQDN = proxyFQDNURL.getHost();
                  } catch (MalformedURLException e) {}
                  // A host missing from the configured set is appended and tried last; a
                  // configured host that is not already first is put at the front, but only when
                  // the list holds more than one name.
                  if (!((Set<String>)(MuseProxy.getOptions().get("SERVER_NAMES_SET"))).contains(proxyFQDN)) {
                    proxyFQDNs.add(proxyFQDN);
                  } else if (proxyFQDNs.size() > 1 && !proxyFQDN.equals(proxyFQDNs.getFirst())) {
                    proxyFQDNs.addFirst(proxyFQDN);
                  }
                }
              }
              // If the input is not an absolute URL, urlHostReq stays null, candidate names are
              // used exactly as listed, and the protocol defaults to "http".
              URL urlHostReq = null;
              int portReq = -1;
              String proto = "http";
              try {
                urlHostReq = new URL(rewrittenURLData.rewrittenURL);
                portReq = urlHostReq.getPort();
                proto = urlHostReq.getProtocol();
              } catch (java.net.MalformedURLException e){}
              // Records the candidate that matched; the marker check after the loop needs it.
              String usedFQDN = "";
              for (String proxyFQDN : proxyFQDNs) {
                // Each candidate takes the input's explicit port or loses its own: candidate
                // "px:80" with an input on port 8443 becomes "px:8443", and with no explicit input
                // port it becomes "px".
                if (urlHostReq != null ) {
                  try {
                    URL urlOrig = new URL("http://"+proxyFQDN);
                    if (portReq != -1)
                      proxyFQDN = urlOrig.getHost()+":"+portReq;
                    else
                      proxyFQDN = urlOrig.getHost();
                    //TODO: think if MNM still unrewrites right with alias that has the other port than orig
                  } catch (java.net.MalformedURLException e){}
                }
                // Cleared on every pass so values from a candidate that failed cannot leak into
                // the next try; "rwpm" is put back with an empty value before each call.
                museParameters.clear();
                museParameters.put("rwpm", "");
                rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType3(rewrittenURLData.rewrittenURL, museParameters, null, proxyFQDN);
                // A non-empty host keyword marks the candidate as matching; the loop then stops at
                // the break below, even if the later mapping steps leave the URL unchanged.
                String museHost = museParameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                if (museHost != null && museHost.length() > 0) {
                  type3 = true;
                  usedFQDN = proxyFQDN;
                  // Only hosts starting with "rwpm" go through the session-based host mapping; any
                  // other host keeps the plain type 3 result.
                  if(museHost.startsWith("rwpm"))
                  {//Note: the only rewriting pattern used here
                    String nsid = museParameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                    if(nsid != null)
                    {
                      // stat stays true unless the current client owns the navigation session;
                      // then the config is looked up by session ID. If that session exists but has
                      // no "MC" property, cfg stays null and only the retry at the unchanged-URL
                      // check fetches it.
                      boolean stat = true;
                      WebModuleApplication.MinConfig cfg = null;
                      if( cSession != null )
                      {
                        NavigationSession ns = cSession.getNavigationSession(nsid);
                        if( ns != null )
                        {
                          stat = false;
                          cfg = (WebModuleApplication.MinConfig)ns.getProperty("MC", true);
                        }
                      }
                      //get using session ID
                      WebModuleApplication wma[] = new WebModuleApplication[1];
                      if(stat)
                        cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);
                      // An unchanged result means postMapHost applied no mapping, so the global
                      // and dynamic mappings are tried next; a changed result already holds the
                      // full URL and is used directly.
                      String resURL = MuseProxyServerUtils.postMapHost(cfg, museHost, rewrittenURLData.unrewrittenURL);
                      if(rewrittenURLData.unrewrittenURL.equals(resURL))
                      {
                        // When the config came from the client's navigation session, wma[0] was
                        // never set, so the lookup runs again to get the application whose host
                        // replace list is needed below.
                        if(wma[0] == null || cfg == null)
                        {
                          cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);
                        }
                        // The global host replacement is applied only to configs with linkout set.
                        if( cfg != null && cfg.linkout )
                        {
                          rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.postMapHostGlobal(wma[0].getHostReplace(), museHost, rewrittenURLData.unrewrittenURL);
                        }
                        //Try more from DynHostMapping
                        if(rewrittenURLData.unrewrittenURL.equals(resURL))
                        { //Note: resURL is not a new value here and is just a preverious one to check the unchanged URL
                          // The dynamic host mapping is keyed by host without port: museHost
                          // "rwpmab:8080" is looked up as "rwpmab".
                          int col = museHost.indexOf(':');
                          String shortMuseHost = museHost;
                          if (col != -1)
                            shortMuseHost = museHost.substring(0, col);
                          String realHost = MuseProxy.getDynHostMapping().get(shortMuseHost);
                          if(realHost != null)
                          {
                            rewrittenURLData.unrewrittenURL = rewrittenURLData.unrewrittenURL.replaceFirst("\\Q://"+shortMuseHost+"\\E","://"+realHost);
                          }
                        }
                      }
                      else
                      { //the path is in the museHost already
                          rewrittenURLData.unrewrittenURL = resURL;
                      }
                    } //if(nsid
                  } //if rwpm
                  // The first matching candidate ends the search; the remaining names are never
                  // tried.
                  break;
                } //if (museHost
              } //for (String proxyFQDN
              if (type3) { // Requires additional check that it is fully transformed and not leaving hostname in path!
                // Possible hostname in unrewriteURL, if it was passed via type1 link from another server (proxy) (not in museHost and no parameters)
                char sep = '.';
                // The separator follows the protocol, '-' for https and '.' otherwise, the same
                // rule the separator error message below describes.
                if( "https".equals(proto) )
                  sep = '-';
                String ct = museParameters.get(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
                int phIndex = rewrittenURLData.rewrittenURL.lastIndexOf("."+usedFQDN);
                if( phIndex != -1 ) {
                  String markers = rewrittenURLData.rewrittenURL.substring(0, phIndex);
                  int ynIndex = markers.indexOf(sep + ct + sep);
                  if( ynIndex == -1 ) { // The content type marker is missing. Type 3 probably not right here!
                    type3 = false;
                  }
                }
              } // if (type3)
            } else if (eval == -1) {
              // type3 stays false here, so the type 1 fallback still runs and its result is shown
              // together with this error.
              String err = "";
              if (rewrittenURLData.rewrittenURL.startsWith("https://"))
                err = "For https:// the '-' separator must be used instead of '.' to rewrite the native host (hyphenated version).";
              else if (rewrittenURLData.rewrittenURL.startsWith("http://"))
                err = "For http:// the '.' separator must be used instead of '-' to rewrite the native host (not hyphenated).";
              errorMessage.append("ERR:  Improper rewrite by host format for the current protocol in the Rewritten URL field. " + err);
            } //eval
            // Reached when type 3 was never tried, when no candidate produced a host keyword, or
            // when the marker check rejected the match.
            if (!type3) {
              rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenURLData.rewrittenURL, museParameters, null);
              rewrittenURLData.type1RewrittenURL = true;
            }
          } //if (museParameters.size

          // Type 1 results are resolved through the tiny URL manager; type 2 and accepted type 3
          // results are enriched from the matching navigation session.
          if(rewrittenURLData.type1RewrittenURL)
          {
            /* search in the tiny URL manager */
            unrewriteType1RewrittenURL(museParameters, rewrittenURLData);
          } else {
            unrewriteType23RewrittenURL(museParameters, rewrittenURLData);
          }
        }
      }
    }

    /* serialize the url data on the document */
    serializeURLData(adminPageDocument, rewrittenURLData);

    // errorMessage is never null; only its length decides whether an ERROR node is added.
    if(errorMessage != null && errorMessage.length() > 0)
    {
      String strErrorMessage = errorMessage.toString();
      // Keeps the text after the first "ERR: " and trims it: "ERR:  An invalid value..." loses the
      // prefix and the second space, leaving "An invalid value...".
      strErrorMessage = strErrorMessage.substring(strErrorMessage.indexOf("ERR: ") + "ERR: ".length()).trim();
      adminPageDocument.getDocumentElement().appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", strErrorMessage));
    }

    /* apply stylesheet */
    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  /**
   * If the type 1 parameters carry a tiny URL ID that the manager still knows, the stored URL
   * replaces the result and its POST data is kept; otherwise the parameters from the first type 1
   * pass are extracted as they are.
   */
  private void unrewriteType1RewrittenURL(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData)
  {
    //get POST data if exist
    String tinyURLID = museParameters.get(Constants.getProperty("TINYURL_ID_PARAMETER"));
    if(tinyURLID != null)
    {
      //search in tinyURLHashtable for tinyURLID
      TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(tinyURLID);
      if(urlContext != null)
      {
        String rewrittenContextURL = urlContext.getURL(); //if tinyurl is active
        // Cleared so that only parameters from the stored URL, not from the short link, reach
        // extraction.
        museParameters.clear();
        rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenContextURL, museParameters, null);
        rewrittenURLData.postData = urlContext.getPostData();
      }
    }
    extractParametersToRewrittenURLData(museParameters, rewrittenURLData);
  }

  private void unrewriteType23RewrittenURL(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData)
  {
    // Without a navigation session ID, extraction uses only the parameters taken from the URL
    // itself.
    String navigationSessionID = museParameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
    if(navigationSessionID != null && navigationSessionID.length() > 0)
    {
      //search the navigation session
      NavigationSession navigationSession = null;

        // Every client session is searched under the lock the session manager exposes, and the
        // first one owning the ID wins.
        synchronized (MuseProxy.getSessionManager().getSessionsLock())
        {
          Hashtable<String, ClientSession> clientSessions = MuseProxy.getSessionManager().getSessions();
          for (String clientSessionID : clientSessions.keySet())
          {
            ClientSession currentClientSession = clientSessions.get(clientSessionID);
            navigationSession = currentClientSession.getNavigationSession(navigationSessionID);
            if(navigationSession != null)
              break;
          }
        }

        //if navigation session exist then extract all information
        if(navigationSession != null)
        {
          //add navigation session properties to the parameters
          Hashtable navigationSessionProperties =  navigationSession.getProperties();
          // Only the properties stored under the "." key are merged; a key already present from
          // the URL keeps its URL value, and non-String keys or values are skipped.
          Hashtable navigationSessionPropertiesByDomain = (Hashtable)navigationSessionProperties.get(".");
          //add properties
          for(Object propertyName:navigationSessionPropertiesByDomain.keySet())
          {
            //verify if property is string
            if(!(propertyName instanceof String))
              continue;
            //get parameter name
            String propertyNameString = (String)propertyName;
            //add parameter if not exist and its value is a string
            if(museParameters.containsKey(propertyNameString) ||
               !(navigationSessionPropertiesByDomain.get(propertyName) instanceof String))
            {
              continue;
            }
            museParameters.put(propertyNameString, (String)navigationSessionPropertiesByDomain.get(propertyName));
          }
          //add cookies
          List<ICEHttpCookie> cookies = navigationSession.getCookies(false);
          // Each cookie's full string is followed by ";", so two cookies give "a;b;" and an empty
          // list gives ""; this "Cookies" entry is the fallback source for the cookie field during
          // extraction.
          StringBuilder cookiesString = new StringBuilder();
          for(ICEHttpCookie cookie:cookies)
          {
            String cookieString = ProxyCookiesProcessor.getFullCookieString(cookie);
            cookiesString.append(cookieString).append(";");
          }
          museParameters.put("Cookies", cookiesString.toString());
        }
    }
    extractParametersToRewrittenURLData(museParameters, rewrittenURLData);
  }

  /**
   * Each field is read from its configured parameter name first and falls back to a fixed literal
   * key when that value is missing or empty; fields that stay null are later left out of the XML.
   */
  private void extractParametersToRewrittenURLData(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData)
  {
    /* REFERER URL */
      rewrittenURLData.refererURL = museParameters.get(Constants.getProperty("REFERER_PARAMETER"));
      if(rewrittenURLData.refererURL == null || rewrittenURLData.refererURL.length() == 0)
        rewrittenURLData.refererURL = museParameters.get("Referer");

      /* HTTP AUTHORIZATION */
      String httpAuthorization = museParameters.get(Constants.getProperty("AUTHORIZATION_PARAMETER"));
      if(httpAuthorization != null && httpAuthorization.length() > 0)
      {
        // The "Basic " prefix is optional; the rest is Base64-decoded and split at the first
        // colon, so decoded "ann:a:b" gives user "ann" and password "a:b", while text with no
        // colon becomes the user name with an empty password.
        String possiblePrefix = "Basic ";
        if(httpAuthorization.startsWith(possiblePrefix))
          httpAuthorization = httpAuthorization.substring(possiblePrefix.length());

        // The decoded bytes are turned into text with the platform default charset.
        String httpAuthorizationDecoded = new String(ICEBase64.decode(httpAuthorization));
        if(httpAuthorizationDecoded != null)
        {
          int index = httpAuthorizationDecoded.indexOf(":");
          if(index != -1)
          {
            rewrittenURLData.httpAuthorizationUserName = httpAuthorizationDecoded.substring(0, index);
            rewrittenURLData.httpAuthorizationUserPassword = httpAuthorizationDecoded.substring(index + ":".length());
          }
          else
          {
            rewrittenURLData.httpAuthorizationUserName = httpAuthorizationDecoded;
            rewrittenURLData.httpAuthorizationUserPassword = "";
          }
        }
      }
      else
      {
        // Without an authorization value, the separate user and password entries are used,
        // defaulting to "" so that both always produce XML elements.
        rewrittenURLData.httpAuthorizationUserName = museParameters.get("HTTP_AUTHORIZATION_USER_NAME");
        if(rewrittenURLData.httpAuthorizationUserName == null)
          rewrittenURLData.httpAuthorizationUserName = "";

        rewrittenURLData.httpAuthorizationUserPassword = museParameters.get("HTTP_AUTHORIZATION_USER_PASSWORD");
        if(rewrittenURLData.httpAuthorizationUserPassword == null)
          rewrittenURLData.httpAuthorizationUserPassword = "";
      }

      rewrittenURLData.httpAuthorizationScheme = museParameters.get(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"));
      if(rewrittenURLData.httpAuthorizationScheme == null || rewrittenURLData.httpAuthorizationScheme.length() == 0)
        rewrittenURLData.httpAuthorizationScheme = museParameters.get("HTTP_AUTHORIZATION_SCHEME");

      /* PROXY HOST */
      rewrittenURLData.proxyHost = museParameters.get(Constants.getProperty("PROXY_HOST_PARAMETER"));
      if(rewrittenURLData.proxyHost == null || rewrittenURLData.proxyHost.length() == 0)
        rewrittenURLData.proxyHost = museParameters.get("PROXY_HOST");

      /* PROXY PORT */
      rewrittenURLData.proxyPort = museParameters.get(Constants.getProperty("PROXY_PORT_PARAMETER"));
      if(rewrittenURLData.proxyPort == null || rewrittenURLData.proxyPort.length() == 0)
        rewrittenURLData.proxyPort = museParameters.get("PROXY_PORT");

      // Same configured-key-then-literal fallback for the proxy PAC value.
      rewrittenURLData.proxyPac = museParameters.get(Constants.getProperty("PROXY_PAC_PARAMETER"));
      if(rewrittenURLData.proxyPac == null || rewrittenURLData.proxyPac.length() == 0)
          rewrittenURLData.proxyPac = museParameters.get("PROXY_PAC");

      /* PROXY AUTHENTICATION */
      String proxyAuthorization = museParameters.get(Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
      // Parsed like the HTTP authorization above: optional "Basic " prefix, Base64 decoding, split
      // at the first colon.
      if(proxyAuthorization != null && proxyAuthorization.length() > 0)
      {
        String possiblePrefix = "Basic ";
        if(proxyAuthorization.startsWith(possiblePrefix))
          proxyAuthorization = proxyAuthorization.substring(possiblePrefix.length());

        String proxyAuthorizationDecoded = new String(ICEBase64.decode(proxyAuthorization));
        if(proxyAuthorizationDecoded != null)
        {
          int index = proxyAuthorizationDecoded.indexOf(":");
          if(index != -1)
          {
            rewrittenURLData.proxyAuthorizationUserName = proxyAuthorizationDecoded.substring(0, index);
            rewrittenURLData.proxyAuthorizationUserPassword = proxyAuthorizationDecoded.substring(index + ":".length());
          }
          else
          {
            rewrittenURLData.proxyAuthorizationUserName = proxyAuthorizationDecoded;
            rewrittenURLData.proxyAuthorizationUserPassword = "";
          }
        }
      }
      else
      {
        rewrittenURLData.proxyAuthorizationUserName = museParameters.get("PROXY_AUTHORIZATION_USER_NAME");
        if(rewrittenURLData.proxyAuthorizationUserName == null)
          rewrittenURLData.proxyAuthorizationUserName = "";

        rewrittenURLData.proxyAuthorizationUserPassword = museParameters.get("PROXY_AUTHORIZATION_USER_PASSWORD");
        if(rewrittenURLData.proxyAuthorizationUserPassword == null)
          rewrittenURLData.proxyAuthorizationUserPassword = "";
      }

      rewrittenURLData.proxyAuthorizationScheme = museParameters.get(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"));
      if(rewrittenURLData.proxyAuthorizationScheme == null || rewrittenURLData.proxyAuthorizationScheme.length() == 0)
        rewrittenURLData.proxyAuthorizationScheme = museParameters.get("PROXY_AUTHORIZATION_SCHEME");

      /* NAVIGATION MANAGER MODE */
      rewrittenURLData.navigationManagerMode = museParameters.get(Constants.getProperty("NAVIGATION_MANAGER_MODE"));
      if(rewrittenURLData.navigationManagerMode == null || rewrittenURLData.navigationManagerMode.length() == 0)
        rewrittenURLData.navigationManagerMode = museParameters.get("REWRITING_PATTERN");

      /* SESSION UID */
      rewrittenURLData.uid = museParameters.get(Constants.getProperty("SESSION_UID_PARAMETER"));
      if(rewrittenURLData.uid == null || rewrittenURLData.uid.length() == 0)
        rewrittenURLData.uid = museParameters.get("UID");

      /* AUTHENTICATION TOKEN */
      rewrittenURLData.authenticationToken = museParameters.get(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
      if(rewrittenURLData.authenticationToken == null || rewrittenURLData.authenticationToken.length() == 0)
        rewrittenURLData.authenticationToken = museParameters.get("AUTHENTICATION_TOKEN");

      /* ENCODING */
      rewrittenURLData.encoding = museParameters.get(Constants.getProperty("ENCODING_PARAMETER"));
      // Falls back to the "charset" entry.
      if(rewrittenURLData.encoding == null || rewrittenURLData.encoding.length() == 0)
        rewrittenURLData.encoding = museParameters.get("charset");

      /* Cookie */
      rewrittenURLData.cookie = museParameters.get(Constants.getProperty("COOKIE_PARAMETER"));
      // Falls back to "Cookies", which unrewriteType23RewrittenURL fills from the navigation
      // session.
      if(rewrittenURLData.cookie == null || rewrittenURLData.cookie.length() == 0)
        rewrittenURLData.cookie = museParameters.get("Cookies");


  }


  /**
   * Appends ACTIVE_TAB and a URL_UTILS node to the document root on every call, then adds one
   * child element for each populated field.
   */
  protected void serializeURLData(Document adminPageDocument, RewrittenURLData rewrittenURLData)
  {
    /* prepare the XML for current page */
    Element adminNode = adminPageDocument.getDocumentElement();
    /* active page */
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/UnRewriteURL"));

    Node utilitiesNode = ProxyUtil.createXmlNode(adminPageDocument, "URL_UTILS", null);
    adminNode.appendChild(utilitiesNode);

    /* append subordinate nodes entries */
    if(rewrittenURLData.unrewrittenURL != null && rewrittenURLData.unrewrittenURL.trim().length() > 0)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "UNREWRITTEN_URL", rewrittenURLData.unrewrittenURL));

    if(rewrittenURLData.rewrittenURL != null && rewrittenURLData.rewrittenURL.trim().length() > 0)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REWRITTEN_URL", rewrittenURLData.rewrittenURL));

    if(rewrittenURLData.postData != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "POST_DATA", rewrittenURLData.postData));

    if(rewrittenURLData.refererURL != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REFERER_URL", rewrittenURLData.refererURL));

    if(rewrittenURLData.proxyHost != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_HOST", rewrittenURLData.proxyHost));

    if(rewrittenURLData.proxyPort != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_PORT", rewrittenURLData.proxyPort));

    if(rewrittenURLData.proxyAuthorizationUserName != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_USER_NAME", rewrittenURLData.proxyAuthorizationUserName));

    if(rewrittenURLData.proxyAuthorizationUserPassword != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_USER_PASSWORD", rewrittenURLData.proxyAuthorizationUserPassword));

    if(rewrittenURLData.proxyPac != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_PAC", rewrittenURLData.proxyPac));

    if(rewrittenURLData.proxyAuthorizationScheme != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_SCHEME", rewrittenURLData.proxyAuthorizationScheme));

    if(rewrittenURLData.navigationManagerMode != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "NAVIGATION_MANAGER_MODE", rewrittenURLData.navigationManagerMode));

    if(rewrittenURLData.uid != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "UID", rewrittenURLData.uid));

    if(rewrittenURLData.authenticationToken != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", rewrittenURLData.authenticationToken));

    if(rewrittenURLData.httpAuthorizationUserName != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_USER_NAME", rewrittenURLData.httpAuthorizationUserName));

    if(rewrittenURLData.httpAuthorizationUserPassword != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_USER_PASSWORD", rewrittenURLData.httpAuthorizationUserPassword));

    if(rewrittenURLData.httpAuthorizationScheme != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_SCHEME", rewrittenURLData.httpAuthorizationScheme));

    if(rewrittenURLData.encoding != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ENCODING", rewrittenURLData.encoding));

    if(rewrittenURLData.cookie != null)
      utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "COOKIE", rewrittenURLData.cookie));
  }


  /**
   * Returns the rendered page as UTF-8 bytes, or null while constructPage has not completed.
   */
  public byte[] getPage()
  {
    if (pageContent == null)
    {
      return null;
    }
    return pageContent.getBytes(Charset.forName("UTF-8"));
  }


  /**
   * Per-request holder that carries results from the unrewriting steps to serializeURLData;
   * rewrittenURL holds the decoded input and unrewrittenURL the restored native URL.
   */
  protected class RewrittenURLData
  {
    /**
     * Set to true when the result comes from the type 1 fallback; it selects the tiny URL path
     * instead of the navigation-session path.
     */
    boolean type1RewrittenURL = false;
    String rewrittenURL = null;
    String unrewrittenURL = null;
    String postData = null;
    String refererURL = null;
    String proxyHost = null;
    String proxyPort = null;
    String proxyAuthorizationUserName = null;
    String proxyAuthorizationUserPassword = null;
    String proxyPac = null;
    String proxyAuthorizationScheme = null;

    String navigationManagerMode = null;
    String uid = null;
    String authenticationToken = null;
    String httpAuthorizationUserName = null;
    String httpAuthorizationUserPassword = null;
    String httpAuthorizationScheme = null;
    String encoding = null;
    String cookie = null;
  }

}
