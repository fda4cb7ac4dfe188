/*
 * Decides whether a request belongs to the navigation manager and, if so, returns that web context
 * by its identifier. canServeMappedObject runs an ordered chain of checks: an opt-out GET
 * parameter, a preset host attribute, type 2 and type 1 rewritten forms of the URL,
 * rewrite-by-host names built from the configured proxy names, and finally the rewritten forms of
 * the Referer. Some steps change the request as they go: they strip the opt-out parameter,
 * re-route the URL under an application root, or set an ErrorSig attribute. mayBeForApp together
 * with the web request handlers keeps web-application traffic reached from a proxied page from
 * being claimed.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
* See RequestMappingWeb for more details about abstract functionality. <br>
* <p>
* <li> Retreives the NavigationManager web context from the list of web contexts;
*/
public class RequestMappingNavigationManager extends RequestMappingWeb {

    /**
     * A GET parameter that a request can set to true to opt out of navigation manager handling. It
     * is removed from the URL once honoured.
     */
    public static String FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER = "_rwpForceNonNavigationManagerRequest";

    /**
     * A URL prefix for single sign-on servlet resources. When the servlet engine is enabled,
     * requests under it are left to other handlers even if the Referer is rewritten. Being public
     * and volatile, it can be reassigned at runtime and the new value is seen by every thread.
     */
    public static volatile String SSO_RWP = "/ssoRWP";

    public RequestMappingNavigationManager(WebContexts webContexts) {
        super(webContexts);
        // Uses the generic web XML loader and saver, not the application-specific ones.
        this.setRequestMappingLoaderXml(new RequestMappingWebLoaderXml(this));
        this.setRequestMappingSaverXml(new RequestMappingWebSaverXml(this));
    }


    /**
     * Returns the NavigationManager web context when the request is addressed to it.
     *
     * @param request
     * @return WebContext to be set in the request or null for 404 Not Found
     */
    @Override
    public WebContext getMappedObject(Request request) throws Exception{
        if(!canServeMappedObject(request)){
           return null;
        }
        // webContextIdentifier comes from the base class.
        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }
    /*
    * Checks if the current request is for NavigationManager context. Heuristically difficult task!
    */
   private boolean canServeMappedObject(Request request) throws Exception {
       //A request may force itself not to be handled as a normal navigation manager request.
       try {
           if (isForcedNonNavigationManagerRequest(request)) {
               //The forcing parameter is removed from the request URL so that it won't affect
               //further processing of the request.
               removeForcedNonNavigationManagerRequestParameter(request);
               return false;
           }
       } catch (Throwable th) {
           // A failure while reading or stripping the opt-out parameter is only logged at level 1
           // with the connection id, and the remaining checks still run.
           String connectionId = "";
           Handler handler = request.getHandler();
           if (handler != null) {
               connectionId = handler.getId();
           }
           MuseProxy.log(1, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(th));
       }
       // A host keyword already stored on the request decides at once, before any URL parsing.
       String museHost = (String)request.getAttribute("MUSE_HOST_KEYWORD");
       if( (museHost!=null) && (museHost.length()>0)){
           return true;
       }
       String url=request.getURL();

       HashMap<String, String> keywords = new HashMap<String, String>();
       // A type 2 URL is claimed only when it carries both a host and a session keyword. The
       // keyword names are read from Constants properties.
       MuseProxyServerUtils.unrewriteURLFromType2(url, keywords, null);
       museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
       if( (museHost != null) && (museHost.length() > 0)){
           String mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
           if( (mnmSession != null) && (mnmSession.length() > 0))
               return true;
       }

       HashMap<String, String> parameters = new HashMap<String, String>();
       String res = MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);
       museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
       if( (museHost != null) && (museHost.length() > 0)){
               // With signing enabled, a missing or invalid signature only sets ErrorSig; the
               // request is still claimed. Mode MuseHost checks the signature against the host
               // value alone, and any other mode checks it against the whole URL.
               if (Boolean.valueOf(MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN"))) {
                       String sig = parameters.get(Constants.getProperty("SIGNATURE_PARAMETER"));
                       if (sig != null && !sig.isEmpty()) {
                               if ("MuseHost".equals(MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN_MODE"))) {
                                       if (!MuseProxyServerUtils.validateHmac(sig, museHost))
                                               request.setAttribute("ErrorSig", "true");
                               }
                               else if (!MuseProxyServerUtils.validateEntireType1Hmac(sig, url)) {
                                       request.setAttribute("ErrorSig", "true");
                               }
                       }
                       else {
                               request.setAttribute("ErrorSig", "true");
                       }
               }
               // An application root re-routes the request instead of claiming it. For root app
               // and URL /path, the URL becomes /app/path, the root is kept as a request
               // attribute, and false is returned. Without a root, any type 1 URL with a host
               // parameter is claimed.
               String appRoot = parameters.get(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
               if (appRoot != null && appRoot.trim().length() > 0) {
                       if (!appRoot.startsWith("/")) {
                               appRoot = "/" + appRoot;
                       }
                       res = appRoot + url;
                       MuseProxy.log(4, this, "Re-routing to: " + res);
                       request.setURL(res);
                       request.setAttribute("APPLICATION_ROOT_PARAMETER", appRoot);
                       return false;
               }
               return true;
       }

       // From here on a Host header is required, and its absence raises an error instead of a
       // refusal.
       String host=request.getHeaderField("Host");
       if(host == null) {
           throw new RuntimeException("The mandatory Host header field is missing from the HTTP request: {"
                                      + MuseProxy.getLog().newLine()
                                      + request
                                      + "}");
       }

       Set<String> cfgSet = (Set<String>)MuseProxy.getOptions().get("SERVER_NAMES_SET");

       String tmpHost = host;

       int ind = tmpHost.indexOf(':');
       if( ind != -1) {
          tmpHost = host.substring(0, ind);
       }
       // A Host outside the configured server names (compared with the port removed) may be a
       // rewrite-by-host name, with session and original-host markers placed before a proxy name.
       if(!cfgSet.contains(tmpHost)) {
       // the host may be a rewrite by host url

       LinkedList<String> proxyFQDNs = new LinkedList<String>();
       proxyFQDNs.addAll((List<String>)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
       // If the session's own host address (port removed) is not configured, it is appended as a
       // candidate. If it is configured and the list has more than one name, it is put at the
       // front so it is tried first.
       ClientSession cSession = request.getSession();
       if(cSession != null){
           String proxyFQDN = (String)cSession.getProperty("", "MyHostAddress");
           if( (proxyFQDN != null) && (proxyFQDN.length() > 0)){
               try{
                   URL proxyFQDNURL = new URL("http://" + proxyFQDN);
                   proxyFQDN = proxyFQDNURL.getHost();
               }catch(MalformedURLException e){
                   int pos = proxyFQDN.indexOf(":");
                   if(pos != -1)
                       proxyFQDN = proxyFQDN.substring(0, pos);
               }
               if(!cfgSet.contains(proxyFQDN)){
                   proxyFQDNs.add(proxyFQDN);
               }else{
                   if(proxyFQDNs.size() > 1){
                       if(!proxyFQDN.equals(proxyFQDNs.getFirst()))
                           proxyFQDNs.addFirst(proxyFQDN);
                   }
               }
           }
       }
       char sep =  '.';
       // HTTPS hosts join markers with '-' and plain HTTP hosts with '.'; the other separator only
       // triggers the warning below.
       if("https".equals(MuseProxyServerUtils.getProtocolForRequest(request))){
           sep = '-';
       }

       boolean usefulWarning = false;
       for (String proxyFQDN: proxyFQDNs) {

           if( (proxyFQDN != null) && (proxyFQDN.length() > 0) ){
               int phIndex = host.lastIndexOf("." + proxyFQDN);     // the last occurrence of .proxyFQDN is used, since the markers may contain the proxy name as well
               if( phIndex == -1) continue;
               String markers = host.substring(0, phIndex); // the hostname markers preceding the proxy FQDN
               // if markers is empty there is no further work to be done
               if(markers.length() > 0){
                   int ynIndex = -1;
                   // Each Type3CT entry is looked for wrapped in separators past the first
                   // character. The text after it must begin with a protocol marker (h or s plus
                   // separator, or http) that precedes the original host.
                   for(int i = 0 ; i < MuseProxyServerUtils.Type3CT.length; i++) {
                       ynIndex = markers.indexOf("" + sep + MuseProxyServerUtils.Type3CT[i] + sep);
                       if(ynIndex > 0){
                          String origHostProto =  markers.substring(ynIndex + ".y.".length()); //we currently have something like session.y.hXX.realhost e.g. session.y.h.origin.example and want to substring it to hXX.realhost
                          if(origHostProto.startsWith("h" + sep) || origHostProto.startsWith("s" + sep) || origHostProto.startsWith("http")){
                              // search for the end of hXX(https http)
                              int hInd = origHostProto.indexOf(sep);
                              if(hInd != -1){
                                  // oh is the text after the protocol marker. A remainder such as
                                  // example.org, longer than two characters and containing a
                                  // separator, is claimed at once.
                                  String oh = origHostProto.substring(hInd + 1);
                                  if(oh.length() > 2 && oh.contains("" + sep)){
                                      return true;
                                  }
                                  if(oh.startsWith("rwpm")){//quick workaround for rwp modules
                                      return true;
                                  }

                                  // Otherwise the text before the first separator is taken as a
                                  // session ID, and the host is claimed when oh appears as a
                                  // mapped value in that session's host mappings.
                                  int indexOfSeparator = markers.indexOf(sep);
                                  if(markers.indexOf(sep) != -1){
                                      String sessionID = markers.substring( 0, indexOfSeparator);
                                      WebModuleApplication.MinConfig cfg = MuseProxyServerUtils.getMinConfigBySessionID(sessionID , null);
                                      if(cfg != null && cfg.hostMappings != null) {
                                          if(cfg.hostMappings.inverseBidiMap().containsKey(oh)) {
                                              return true;
                                          }
                                      }
                                  }
                              }

                          }
                       } else {
                           // The entry was not found with this protocol's separator. Finding it
                           // with the other one means the host was rewritten for the other scheme,
                           // which earns a single warning after the loop.
                           char nonSep = sep == '-' ? '.' : '-';
                           if (markers.indexOf("" + nonSep + MuseProxyServerUtils.Type3CT[i] + nonSep) != -1) {
                               // the host uses the separator of the other protocol: improper rewrite by host format
                               usefulWarning = true;
                           }
                       }
                   }
               }
           }
       }
       if (usefulWarning) {
           MuseProxy.log(2, this, "Improper rewrite by host format ("+host+") for the current protocol request ("+MuseProxyServerUtils.getProtocolForRequest(request)+"). If using a load balancer don't forget to use X-Forwarded-Proto or HA Proxy PROXY protocol for SSL termination. If not, check the source generating this url for JavaScript that is changing dynamically the scheme (protocol) from https to http for example.");
       }
       }


       // Whether or not the Host check ran, the remaining decision rests on the Referer, and a
       // request without one is refused.
       String refererURL = request.getHeaderField("Referer");
       if (refererURL == null || refererURL.length() == 0) {
               return false;
       }
       keywords = new HashMap<String, String>();
       MuseProxyServerUtils.unrewriteURLFromType2(refererURL, keywords, null);
       museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
       if( (museHost != null) && (museHost.length() > 0)){

           //check if we should not serve RWP for some sso servlet resource
           if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
               // With the servlet engine enabled, paths under SSO_RWP are refused even when the
               // Referer is rewritten.
               if (url != null && SSO_RWP != null && url.startsWith(SSO_RWP))
                   return false;
           }

           // A type 2 Referer without a session keyword falls through to the type 1 check below.
           String mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
          if( (mnmSession != null) && (mnmSession.length() > 0)){
              // When the URL or body looks like web-application traffic, any web handler that
              // resolves an application ID for this request takes precedence, and an exception
              // from a handler only skips that handler. If none resolves an ID, or the traffic
              // doesn't look like an app's, the navigation manager claims it.
              if(mayBeForApp(url, request)) {

                  //it may be for web application
                  Vector<RequestHandler> v = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();
                  for(RequestHandler requestHandler : v) {
                     if( RequestHandlerType.WEB.equals(requestHandler.getType())) {
                          try {
                               if( ( (RequestHandlerWeb)requestHandler).getAppID(request) == null)
                                  continue;
                               //WEBrequest, let's pass it through
                               return false;
                          } catch(Exception e) {

                          }
                     }
                 }
                 return true;
              }
             return true;
         }
       }

       // A type 1 Referer gets the same web-handler treatment, but only when it names no
       // application root. Every other case is refused.
       parameters = new HashMap<String, String>();
       MuseProxyServerUtils.unrewriteURLFromType1(refererURL, parameters, null);
       museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
       String appRoot = parameters.get(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
       if ((museHost != null) && (museHost.length() > 0) && (appRoot == null || appRoot.trim().length() == 0)) {
           //it may be for web application
           if(mayBeForApp(url, request)) {

           Vector<RequestHandler> v = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();
           for(RequestHandler requestHandler : v) {
              if( RequestHandlerType.WEB.equals(requestHandler.getType())) {
                   try {
                        if( ( (RequestHandlerWeb)requestHandler).getAppID(request) == null)
                           continue;
                        //WEBrequest, let's pass it through
                        return false;
                   } catch(Exception e) {

                   }
              }
          }
          return true;
          }
          return true;

       }else return false;


  }

  /**
   * Heuristics to prevent web application urls rewriten by rwp to stolen by navigation manager.
   * @param url the url that contains HOST keyword, for which we should determine if it can be handled by navigation manager.
   *
   * @return true if the request may be for a web application and false otherwise.
   */
  private boolean mayBeForApp(String url, Request request) {

      // Query parameters url or qurl holding an absolute http or https address (qurl
      // percent-encoded), or action=source, mark the URL as likely web-application traffic.
      if( (url != null) && ((url.indexOf("?url=http://") != -1) ||
                                (url.indexOf("?qurl=http%3A%2F%2F") != -1) ||
                           	(url.indexOf("&url=http://") != -1) ||
                                (url.indexOf("&qurl=http%3A%2F%2F") != -1) ||
                                (url.indexOf("?url=https://") != -1) ||
                                (url.indexOf("?qurl=https%3A%2F%2F") != -1) ||
                           	(url.indexOf("&url=https://") != -1) ||
                                (url.indexOf("&qurl=https%3A%2F%2F") != -1)) ||
                                (url.indexOf("?action=source") != -1) ||
                                (url.indexOf("&action=source") != -1)
          ) {
          return true;
      }

      String data = request.getData();
      // The body counts too when it holds the _rwp_ or _lrwp_ markers, or the same url, qurl or
      // action=source parameters at its start or after an &.
      if( (data != null) && ((data.indexOf("_rwp_") !=-1)||
                                 (data.indexOf("_lrwp_") != -1)||
                                 (data.startsWith("action=source")) ||
                                 (data.indexOf("&action=source") != -1) ||
                                 (data.startsWith("url=http://")) ||
                                 (data.startsWith("qurl=http%3A%2F%2F")) ||
	               (data.indexOf("&url=http://") != -1) ||
	               (data.indexOf("&qurl=http%3A%2F%2F") != -1) ||
                                 (data.startsWith("url=https://")) ||
                                 (data.startsWith("qurl=https%3A%2F%2F")) ||
	               (data.indexOf("&url=https://") != -1) ||
	               (data.indexOf("&qurl=https%3A%2F%2F") != -1))
          ) {
          return true;
      }

      return false;
  }
  /*
   * Checks if the GET request from the browser is a forced non-navigation manager request.
   */
  private boolean isForcedNonNavigationManagerRequest(Request request) {
       // Only the first value of the parameter counts. Boolean.parseBoolean gives true only for
       // "true" in any case, so "TRUE" opts out while "yes" or "1" does not.
       Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
       List<String> forceNonNavigationManagerRequestParameterValues = requestGETParameters.get(FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER);
       if (forceNonNavigationManagerRequestParameterValues == null || forceNonNavigationManagerRequestParameterValues.isEmpty()) {
               return false;
       }
       String forceNonNavigationManagerRequestParameter = forceNonNavigationManagerRequestParameterValues.get(0);
       if (forceNonNavigationManagerRequestParameter == null) {
               return false;
       }
       boolean isForcedNonNavigationManagerRequest;
       try {
               isForcedNonNavigationManagerRequest = Boolean.parseBoolean(forceNonNavigationManagerRequestParameter);
       } catch (Exception ex) {
           String connectionId = "";
           Handler handler = request.getHandler();
           if (handler != null) {
               connectionId = handler.getId();
           }
               MuseProxy.log(1, this,
                      "[connection.id=" + connectionId + "] " +
                       "Incorrect value for '" +
                                FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER +
                                "' parameter in URL: '" + request.getURL() +
                                "'. It must have one of the following values: 'true' or 'false' without quotes."
                        );
               return false;
       }
       return isForcedNonNavigationManagerRequest;
   }

  /*
   * Removes Forced Navigations Manager parameter from request url
   */
  private void removeForcedNonNavigationManagerRequestParameter(Request request) {
       String url = request.getURL();
       int first = 0;
       int last = 0;
       boolean immediatelyAfterQuestionMark = false;
       // Removes the first &name= occurrence or, failing that, ?name=, up to the next &. For
       // example, /p?a=1&name=true&b=2 becomes /p?a=1&b=2 and /p?a=1&name=true becomes /p?a=1.
       String parameterSearched = "&" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
       first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
       if (first == -1) {
               parameterSearched = "?" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
               first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
               if (first != -1) {
                    // In the ? form, first moves past the ? so it survives when later parameters
                    // remain: /p?name=true&b=2 becomes /p?b=2. With no later parameter, first
                    // steps back onto the ?, so /p?name=true becomes /p.
                    first += "?".length();
                  parameterSearched = parameterSearched.substring("?".length());
                  immediatelyAfterQuestionMark = true;
               }
       }
       if (first == -1) {
            return;
       }

       last = first + parameterSearched.length();
       last = MuseProxyServerUtils.indexOf(url, "&", last, false);
       if (last != -1) {
           if (immediatelyAfterQuestionMark) {
                  last += "&".length();
           }
           url = url.substring(0, first) + url.substring(last);
       } else {
           if (immediatelyAfterQuestionMark) {
                  first -= "?".length();
           }
           url = url.substring(0, first);
       }
       // The stripped URL replaces the request's URL before any later check reads it.
       request.setURL(url);
  }
}
