/*
 * Answers a request to open an application source by redirecting the client, either into a
 * navigation session it already has or into a new one. process() first tries to reuse a matching
 * navigation session of the same application, group and source, redirecting to it when found.
 * Otherwise it loads the configured source module class by reflection, creates a navigation
 * session for the module to process, attaches an authentication token and redirects. The redirect
 * is native, path-style or host-name-style (Type3), and every variant ends in
 * constructRedirectReply, which writes the reply. The reuse, urlParam and cfg fields are set in
 * process() and read later by the redirect builders, so those builders only make sense after
 * process() has filled them.
 */
package com.soldetix.muse.proxy.application.sources.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesLOException;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;

/**
 * Per-request source manager; an instance carries state from process() into the private redirect
 * builders, so it is not meant to be shared between requests.
 */
public class RequestSourceManagerDefault extends RequestSourceManager {

    /**
     * Taken from the source's minimal config, then forced off by native or "_rwp_" parameters or
     * by any failure in the reuse attempt; it also decides when SOURCE_ID is written and whether
     * FR is stored.
     */
    protected boolean reuse = false;
    /**
     * The "url" parameter, or "qurl" when url is null or blank; assigned only inside the reuse
     * branch of process(), so it stays null whenever reuse is off.
     */
    protected String urlParam = null;
    /** The minimal size configuration of this application source */
    protected WebModuleApplication.MinConfig cfg = null;

    /**
     * Stores nothing itself; every argument is handed to the superclass, whose fields process()
     * uses.
     */
    public RequestSourceManagerDefault(RequestParameters requestParameters, SourceData source,
        WebContext parentWebContext, ClientSession clientSession, WebModule webModule, GroupAuthentication groupAuthentication) {
      super(requestParameters, source, parentWebContext, clientSession, webModule, groupAuthentication);
    }

    /**
     * Returns true as soon as any parameter name starts with "_rwp_"; null names are skipped and
     * an empty parameter map gives false.
     */
    private boolean containsSourceParams() {
        Map<String, Object> params = this.requestParameters.getParameters();
        for (String name : params.keySet()) {
            if (name != null && name.startsWith("_rwp_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the reuse attempt inside its own try, so a failure there only logs and falls through to
     * creating a new session; failures after that point propagate to the caller.
     */
    public void process() throws Exception {
       // Used only in log lines; stays empty when any link in the parent handler chain is null.
       String parentHandlerId = "";
       if (this.parentWebContext != null && this.parentWebContext.getParentRequestHandler() != null &&
           this.parentWebContext.getParentRequestHandler().getParentHandler() != null) {
        parentHandlerId = this.parentWebContext.getParentRequestHandler().getParentHandler().getId();
       }

      // try to reuse the request only if it is from the same app and same source
      int appCode = ((WebContextApplication)this.parentWebContext).getCode();
      // A non-numeric group ID becomes -1, and so does a null one, because Integer.valueOf(null)
      // throws NumberFormatException; -1 is then used as a real key in session lookup and ID
      // generation.
      String groupCodeStr = groupAuthentication.getAuthenticationGroupID();
      int grpCode = -1;
      try {
        grpCode = Integer.valueOf(groupCodeStr);
      } catch (NumberFormatException nfe) {
        grpCode = -1;
      }
      int srcCode = source.getCode();

      // Configs are keyed by source identifier; a missing map or entry leaves cfg null, which
      // keeps reuse false and disables host mapping in the Type3 builder.
      Map <String,WebModuleApplication.MinConfig> appSrcCfgs = ((WebModuleApplication)this.webModule).getMinSrcCfg();
      cfg = null;
      if (appSrcCfgs != null) {
          cfg = appSrcCfgs.get(source.getIdentifier());
      }

      try {
        if (cfg != null) {
          this.reuse = cfg.reuse;
        }

        Request processedRequest = this.webModule.getHandledRequest();
        // Native parameters or "_rwp_" parameters mean the request wants a specific target, so an
        // existing session cannot stand in for it.
        if (this.reuse && (requestParameters.getParameterFirstValue("nativeParams") != null
            || containsSourceParams())) {
            // disable reuse of navigation session when there are specific native parameters
            this.reuse = false;
        }

        // Boolean.valueOf on a null string gives false, so reuse is blocked only when expiredLink
        // or the request's "recursive" attribute is literally "true" (case-insensitive).
        if (this.reuse && !Boolean.valueOf((String)requestParameters.getParameterFirstValue("expiredLink")) &&
            !Boolean.valueOf((String)processedRequest.getAttribute("recursive"))) {
            // search for existent corresponding navigation session
            String existentNavSessID = null;
            NavigationSession existentNavSess = null;
            // Sessions created before the module's last update are ignored by the lastUpdate <
            // creationTime test below, so a reconfigured source always gets a fresh session.
            long lastUpdate = ((WebModuleApplication)this.webModule).getLastUpdate();
            urlParam = (String)requestParameters.getParameterFirstValue("url");
            String qurl = (String)requestParameters.getParameterFirstValue("qurl");
            if (urlParam == null || urlParam.trim().length() == 0) {
                urlParam = qurl;
            }
            
            // try to get among existing navigation sessions
            Map<String, NavigationSession> ns = this.clientSession.getNavigationSessions(appCode, grpCode, srcCode);
            if (ns != null) {
                long timeout = this.clientSession.getNavigationSessionTimeout();
                // Iteration holds the map's lock so concurrent session changes cannot disturb the
                // scan.
                synchronized(ns) {
                    for (NavigationSession value : ns.values()) {
                        // existentNavSess keeps the last value scanned even when nothing matches,
                        // which is why the check after the loop also requires existentNavSessID.
                        existentNavSess = value;
                        String tmpSourceID = (String) existentNavSess.getProperty("SOURCE_ID", false);
                        if (source.getIdentifier().equals(tmpSourceID) && lastUpdate < existentNavSess.getCreationTime()) {
                            long la = existentNavSess.getLastAccessedTime();

                            // A candidate must not carry APPLICATION_REQUEST_DATA and must have
                            // been accessed less than timeout minus 10 seconds ago; with a
                            // 1,800,000 ms timeout, a session idle for 1,795,000 ms fails because
                            // 1,795,000 is not below 1,790,000. It also needs a non-blank url or a
                            // stored FR to redirect to.
                            if (existentNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null &&
                                System.currentTimeMillis() - la < timeout - 10000 &&
                                ((urlParam != null && !urlParam.trim().isEmpty()) || existentNavSess.getProperty("FR", false) != null)) {

                                existentNavSessID = existentNavSess.getSessionID(true);
                                if (existentNavSess.getParent() == null) {
                                    // load the full navigation session from the client session
                                    existentNavSess = this.clientSession.getNavigationSession(existentNavSessID);
                                }
                                break;
                            }
                        }
                    }
                }

                if (existentNavSessID != null && existentNavSess != null) {
                    // found a reusable navigation session
                    // redirect to link, if any, or to first requested redirect
                    String redirectUrl = null;

                    // With a url, the redirect is built only when the url matches the session's
                    // REWRITING_PATTERN; otherwise redirectUrl stays null and a new session is
                    // created. Without a url, the stored first redirect FR is replayed.
                    if (urlParam != null && !urlParam.trim().isEmpty()) {
                        // check if urlParam contains the desired rewriting pattern
                        boolean valid = false;
                        String rp = (String) existentNavSess.getProperty("REWRITING_PATTERN", true);
                        if (rp != null) {
                            valid = MuseProxyUtils.matchRewritingPatterns(urlParam, rp, true);
                        }
                        if (valid) {
                            String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
                            String type3 = (String) existentNavSess.getProperty("Type3", true);
                            String mnmHP = getProxyAddress(existentNavSess);
                            if (mnmHP != null) {
                                // Markers carry the navigation session ID and, when known, the
                                // proxy ID, taken from the request attribute first and from the
                                // session's ID property second.
                                HashMap markers = new HashMap();
                                markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), existentNavSessID);
                                String proxyID = (String)processedRequest.getAttribute("ID_KEYWORD");
                                if (proxyID == null) {
                                    proxyID = (String) existentNavSess.getProperty("ID", true);
                                }
                                if (proxyID != null) {
                                    markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                                }
                                // Type3 sessions use host-name-style rewriting and also receive
                                // the session's MC config; others use path-style rewriting.
                                if (Boolean.valueOf(type3)) {
                                    redirectUrl = MuseProxyServerUtils.rewriteMNMUrl3(urlParam, markers, mnmHP, proto,
                                            (String) existentNavSess.getProperty("IF_HTTP", false),
                                            (String) existentNavSess.getProperty("IF_HTTPS", false),
                                             existentNavSess.getProperty("MC", true));
                                } else {
                                    redirectUrl = MuseProxyServerUtils.rewriteMNMUrl(urlParam, markers, mnmHP, proto,
                                            (String) existentNavSess.getProperty("IF_HTTP", false),
                                            (String) existentNavSess.getProperty("IF_HTTPS", true));
                                }
                            }
                        }
                    } else {
                        redirectUrl = (String)existentNavSess.getProperty("FR", true);
                    }

                    // A null redirect, from no proxy address, a failed pattern match or no FR,
                    // falls through to creating a new session.
                    if (redirectUrl != null) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandlerId +
                                "][navigationSession.id=" + existentNavSessID + "] Reusing navigation session " + existentNavSessID +
                                ". Redirect to: " + redirectUrl);
                        constructRedirectReply(redirectUrl, false);
                        return; //found a navigation sessionId to reuse, redirect to it
                    }
                }
            }
        }
      } catch (Exception ex) {
        MuseProxy.log(2, this, "Unexpected exception for invoking source " +
                        source.getIdentifier() + " in application " +
                        ((WebContextApplication)this.parentWebContext).getIdentifier() +
                        " and reusing session. Trying to create new session. The exception is: " + MuseProxyServerUtils.getStackTrace(ex));
        // Clearing reuse here also makes SOURCE_ID be written immediately on the new session and
        // suppresses storing FR.
        this.reuse = false;
      }

      // source module data
      SourceModuleData sourceModuleData = source.getModule();

		Class sourceModuleClass = null;

      // load source request module class
      ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();
      try {
          sourceModuleClass = classLoader.loadClass(sourceModuleData.getModuleClassName());
      } catch (ClassNotFoundException e) {
        throw new Exception("Source Request Module class \"" + sourceModuleData.getModuleClassName() + "\" cannot be loaded: " + e.getMessage());
      }
      if (sourceModuleClass == null) {
        throw new Exception("Source Request Module class \"" + null + "\" cannot be loaded.");
      }

      // instantiate source request module
      try {

        // Module classes must declare a public constructor with exactly these four parameter types
        // in this order; getConstructor otherwise throws NoSuchMethodException, wrapped in the
        // handler near the end of process().
        Class[] intArgsClass = new Class[]{RequestParameters.class, SourceModuleData.class, WebContext.class,
            WebModule.class};
        Object[] initHandlerParameters = new Object[]{requestParameters, sourceModuleData, parentWebContext,
            webModule};
        Constructor intArgsConstructor = sourceModuleClass.getConstructor(intArgsClass);
        SourceModule sourceModule = (SourceModule)intArgsConstructor.newInstance(initHandlerParameters);

        // create navigation session
        String navSession = this.clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
        // Regenerates the ID while it names an existing session, at most ten more times, then
        // registers whatever ID it holds at that point.
        int i = 0;
        while (i < 10 && this.clientSession.getNavigationSession(navSession) != null) {
            navSession = this.clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
            i++;
        }
        NavigationSession navigationSession = this.clientSession.addNavigationSession(navSession);

        // gid keeps the raw group string, not the parsed code, so a non-numeric group is stored as
        // given.
        navigationSession.setProperty("gid", groupCodeStr);
        navigationSession.setProperty("sgid", groupAuthentication.getSourcesGroupID());

        // Records a statistics event carrying the client session, the new navigation session, the
        // application and the source identifiers.
        MuseProxy.getStatistics().log(200, this, "260", this.clientSession.getSessionID(),
            navSession, ((WebContextApplication)this.parentWebContext).getIdentifier(), source.getIdentifier());

        // process current request
        sourceModule.process(navigationSession);

        // Without reuse, SOURCE_ID is set right away. With reuse, it is set only after the
        // redirect is built, so a session that failed before that point cannot match the SOURCE_ID
        // test in a later reuse search.
        if (!this.reuse) {
            navigationSession.setProperty("SOURCE_ID", source.getIdentifier());
        }

        MuseProxy.log(4, this, "[connection.id=" + parentHandlerId +
                          "][navigationSession.id=" + navigationSession.getSessionID(false) +
                          "] Created new NavigationSession to handle the Source request via " + sourceModule.getClass().getSimpleName() + ".");
        
        WebContextAuthentication webContextAuthentication = null;
        // this block must be synchronized! When retrieving the web context authentication and applying the tokens!
        synchronized (this.clientSession.getWebContextsMetadata()) {
          webContextAuthentication = this.clientSession.getWebContextsMetadata().getWebContextAuthentication(this.webModule);
        }

        // normal means the authentication came from the client session's web context metadata;
        // otherwise it is a link-out whose authentication and token ("WCA" and "LO-AT") travel as
        // request attributes.
        boolean normal = true;
        String at = null;
        if (webContextAuthentication == null) {
            Request rq = this.webModule.getHandledRequest();
            if (rq != null) {
                webContextAuthentication = (WebContextAuthentication)rq.getAttribute("WCA");
                if (webContextAuthentication != null) {
                    normal = false;
                    at = (String)rq.getAttribute("LO-AT");
                }
            }
        }

        if (webContextAuthentication == null) {
          throw new Exception("Unexpected Exception: The web context authentication is \"null\".");
        }

        if (normal) {
            
          // set the /AT value in the current navigation session
          AuthenticationToken authenticationToken = null;
          // Locking the authentication object lets concurrent requests share one token. A new
          // token is created when none exists, when its value is empty, or when it is older than
          // the timeout minus 10 seconds; e.g. timeout 3,600,000 and last access 3,595,000 ms ago
          // gives 3,595,000 > 3,590,000, so it is replaced.
          synchronized(webContextAuthentication) {
              authenticationToken = (AuthenticationToken)(webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN"));
              long currentTime = System.currentTimeMillis();
              long expiryPeriod = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
              if (authenticationToken == null || ((currentTime - authenticationToken.getLastAccessedTime()) > (expiryPeriod - 10000))
                  || "".equals(authenticationToken.getTokenValue(true))) {
                  authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory()
                          .createAuthenticationToken();
                  webContextAuthentication.getAuthenticationResult().setAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN", authenticationToken);
              }
          }
          navigationSession.setProperty("AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(true));

        } else {

            // The new session is removed before throwing, so a failed link-out leaves no session
            // behind in the client session.
            if (at == null || at.isEmpty()) {
                // this should normally never happen, but, well...
                MuseProxy.log(2, this, "[connection.id=" + parentHandlerId +
                        "][navigationSession.id=" + navigationSession.getSessionID(false) +
                        "] The Authentication Token is unexpectedly missing in a link out scenario.");
                this.clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                throw new ApplicationSourcesLOException("Logon Needed for Link Out - Application and Authentication Token Expired.");
            }

            AuthenticationToken authenticationToken = null;
            // An unknown or expired link-out token gets the same cleanup and exception as a
            // missing one.
            authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(at, true);
            if (authenticationToken == null) {
                this.clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                throw new ApplicationSourcesLOException("Logon Needed for Link Out - Application and Authentication Token Expired.");
            }

            navigationSession.setProperty("AUTHENTICATION_TOKEN", at);
        }

        // check if navigationSession was already used by its application instance
        String isInternal = (String) navigationSession.getProperty("IS_INTERNAL_APPLICATION_REQUEST", false);
        if (isInternal != null && "true".equals(isInternal)) {
          navigationSession.removeProperty("IS_INTERNAL_APPLICATION_REQUEST", false);

          if (navigationSession.getProperty("APPLICATION_REQUEST_DATA", false) == null) {
            // application instance failed to use navigation session
            throw new Exception("Unexpected Exception: The application request data was not created yet.");
          }
        }

        // prepare redirect reply
        if (webModule != null) {
            Request handledRequest = webModule.getHandledRequest();
            // START_PROTO is stored before the builders run because they prefer it over the
            // protocol of the current request.
            navigationSession.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(handledRequest));
            // Entry point grapping
            if (handledRequest != null) {
                // The EntryPoint attribute is moved onto the session as its rewritten URL and
                // removed from the request, so it is applied only once.
                String ep = (String) handledRequest.getAttribute("EntryPoint");
                if (ep != null) {
                    navigationSession.setRewrittenURL(ep);
                    handledRequest.removeAttribute("EntryPoint");
                }
            }
        }

        // With RDR set, the client goes straight to the target host, so the session is removed
        // since no proxied navigation will use it.
        boolean redirect = Boolean.valueOf((String) navigationSession.getProperty("RDR", false));
        if (redirect) {
            constructNativeRedirectReply(navigationSession);
            this.clientSession.removeNavigationSession(navSession);
            return;
        }

        // Type3 selects host-name-style links; otherwise the path-style layout with keyword
        // segments is used.
        boolean type3 = Boolean.valueOf((String) navigationSession.getProperty("Type3", true));
        if (type3) {
            constructRewrittenRedirectReply3(navigationSession);
        } else {
            constructRewrittenRedirectReply(navigationSession);
        }

        // Target host and path are cleared after the redirect is built; in the Type3 native
        // fallback this runs on a session already removed from the client session.
        navigationSession.removeProperty("APPLICATION_TARGET_HOST", false);
        navigationSession.removeProperty("APPLICATION_TARGET_PATH", false);
        if (this.reuse) {
            navigationSession.setProperty("SOURCE_ID", source.getIdentifier());
        }

      } catch (NoSuchMethodException e) {
        // Only a missing constructor is reworded; every other exception, including
        // ApplicationSourcesLOException, is rethrown unchanged.
        throw new Exception("Source Request Module class '" + sourceModuleClass + "' cannot be " +
            "instantiated: " + e.getMessage());
      } catch (Exception e) {
        throw e;
      }
    }

    /**
     * Prefers the Host header of the handled request, including any port; without a request or
     * header it falls back to the client session's MyHostAddress property, and throws if the
     * session has no parent. The result can still be null.
     */
    private String getProxyAddress(NavigationSession navigationSession) throws Exception {
        Request request = null;
        if (webModule != null) {
            request = webModule.getHandledRequest();
        }
        String proxyFQDN = null;
        if (request != null) {
            proxyFQDN = request.getHeaderField("Host");
        }
        if (proxyFQDN == null) { // no host header in empty request?!
            // get from client session
            ClientSession cSession = navigationSession.getParent();
            if (cSession == null) {
                throw new Exception("Cannot identify a Client Session.");
            }
            proxyFQDN = (String)cSession.getProperty("", "MyHostAddress");
        }
        return proxyFQDN;
    }

    /**
     * Builds a path-style location: optional scheme and proxy host, then ID, session, protocol,
     * URL-encoded host and path segments named by Constants keywords, e.g.
     * "/<ID>=p1/<session>=s1/<proto>=https/<host>=example.org/<path>/a".
     */
    private void constructRewrittenRedirectReply(NavigationSession navigationSession) throws Exception {
        // get protocol to use
        String url = navigationSession.getOriginalURL();
        // Target protocol is https only when the original URL starts with "https"; a null original
        // URL gives http.
        String protocol = "http";
        if (url != null) {
            if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
                protocol = "https";
            }
        }

        StringBuilder locationBuilder = new StringBuilder();
        
        // Proxy-side protocol comes from START_PROTO, else the handled request, else stays http,
        // and is then passed through adjustProtocol with the session's IF_HTTP and IF_HTTPS
        // values.
        String mnmProto = "http";
        if (navigationSession.getProperty("START_PROTO", true) != null) {
            mnmProto = (String) navigationSession.getProperty("START_PROTO", true);
        } else if (webModule != null) {
            mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
        }
        String ifHttp = (String) navigationSession.getProperty("IF_HTTP", false);
        String ifHttps = (String) navigationSession.getProperty("IF_HTTPS", true);
        mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);

        // An absolute scheme and host are added only when the proxy protocol differs from the
        // current request's or the request is marked as link-out ("LO"); otherwise Location is a
        // host-relative path.
        if (webModule != null &&
                (!mnmProto.equals(MuseProxyServerUtils.getProtocolForRequest(this.webModule.getHandledRequest())) ||
                        Boolean.valueOf((String)this.webModule.getHandledRequest().getAttribute("LO")))) {
            String proxyFQDN = getProxyAddress(navigationSession);

            if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
                locationBuilder.append(mnmProto + "://").
                    append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
            }
        }

        String museProxyID = (String) navigationSession.getProperty("ID", true);
        if (museProxyID != null && museProxyID.length() > 0) {
            locationBuilder.append("/" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID);
        }
        locationBuilder.append( "/"+Constants.getProperty("MNM_SESSION_KEYWORD") + "=" + navigationSession.getSessionID(true));
        locationBuilder.append( "/"+Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + protocol);

	// The target host is URL-encoded with the default encoding; if that encoding is unsupported
	// the raw host is appended instead.
	try {
		String anh  = (String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true);
	  	locationBuilder.append( "/"+Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + URLEncoder.encode(anh, MuseProxyServerUtils.DEFAULT_ENCODING));
	} catch (UnsupportedEncodingException e) {
	  	locationBuilder.append( "/"+Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + navigationSession.getProperty("APPLICATION_TARGET_HOST", true));
	}
        // Unlike the other segments, the path keyword has no "=" and the stored path follows it
        // directly.
        locationBuilder.append( "/"+Constants.getProperty("MUSE_PATH_KEYWORD") + navigationSession.getProperty("APPLICATION_TARGET_PATH", true));

        constructRedirectReply(locationBuilder.toString(), false);

        // FR is stored only for reusable sessions opened without a url, because the reuse search
        // replays FR exactly in that case.
        if (this.reuse && (urlParam == null || urlParam.trim().isEmpty())) { // required to add this property only if direct link redirect is not needed
            navigationSession.setProperty("FR", locationBuilder.toString());
        }
    }

    private void constructNativeRedirectReply(NavigationSession navigationSession) throws Exception {
      // get host
      StringBuilder locationBuilder = new StringBuilder();
      String url = navigationSession.getOriginalURL();
      String protocol = "http";
      if (url != null) {
          if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
              protocol = "https";
          }
      }
      locationBuilder.append(protocol).append("://");
      locationBuilder.append((String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true));
      locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", false));

      this.constructRedirectReply(locationBuilder.toString(), false);
    }


    private void constructRewrittenRedirectReply3(NavigationSession navigationSession) throws Exception {
        // get protocol to use
        String url = navigationSession.getOriginalURL();
        String protocol = "http";
        if (url != null) {
            if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
                protocol = "https";
            }
        }

        StringBuilder locationBuilder = new StringBuilder();

        // compute mnmProto
        String mnmProto = "http";
        if (navigationSession.getProperty("START_PROTO", true) != null) {
            mnmProto = (String) navigationSession.getProperty("START_PROTO", true);
        } else if (webModule != null) {
            mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
        }
        String ifHttp = (String) navigationSession.getProperty("IF_HTTP", false);
        String ifHttps = (String) navigationSession.getProperty("IF_HTTPS", true);
        mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);
        // For https the label separator becomes "-" and periods in the proxy ID and host go
        // through changePeriods; for http plain periods are kept.
        char sep='.';
        if ("https".equals(mnmProto)) sep='-';

        // Museproxy ID
        String museProxyID = (String) navigationSession.getProperty("ID", true);
        if (museProxyID != null && museProxyID.trim().length() > 0) {
            if ("https".equals(mnmProto)) {
                museProxyID=MuseProxyServerUtils.changePeriods(museProxyID);
            }
            museProxyID = museProxyID + sep;
        } else {
            museProxyID = "";
        }

        String sessionID = navigationSession.getSessionID(true);
        locationBuilder.append(sessionID + sep + museProxyID + "y" + sep);

        // An option named "T3." plus the protocol can replace the protocol label; a missing or
        // empty option leaves the protocol itself.
        String tProto = MuseProxy.getOptions().getRawString("T3."+protocol);
        if (tProto == null || tProto.isEmpty()) {
          tProto = protocol;
        }

        locationBuilder.append(tProto + sep);

        // host
        String host = (String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true);
        String nativeHost = host;

        // Static mappings come from the source config and, only for link-out configs, from the
        // module's global host table. The config is stored as MC when any mapping is possible so
        // later rewriting in this session can use it.
        BidiMap map = null;
        Map <String, String> globalHF = null;
        if (cfg != null) {
            if (cfg.linkout) {globalHF = ((WebModuleApplication)webModule).getHostFind();}
            map = cfg.hostMappings;
            if (map != null || cfg.dynHostMapping) {
                // make the config accessible for later URL rewriting in this navigation session
                navigationSession.setProperty("MC",cfg);
            }
        }

        boolean tryDynHM = true;

        // colIndex is for obtaining port #, for host not supporting it
        String tmpHost = host;
        String rest = null;
        // With a port, e.g. "example.org:8080" over http, tmpHost is "example.org" (mapped if
        // listed), host becomes "example.org.p8080" and rest ".p8080"; ":80" with http or ":443"
        // with https drops the port, while ":443" with http is kept as ".p443".
        int colIndex = host.indexOf(":");
        if (colIndex != -1) {
            // request had port
            String port = host.substring(colIndex + 1);
            tmpHost = host.substring(0, colIndex);
            if (map != null && map.containsKey(tmpHost)) {
                tmpHost = (String)map.get(tmpHost);
                tryDynHM = false;
            } else if (globalHF != null && globalHF.containsKey(tmpHost)) {
                tmpHost = (String)globalHF.get(tmpHost);
                tryDynHM = false;
            }

            if (("80".equals(port) && "http".equals(protocol))
                    || ("443".equals(port) && "https".equals(protocol))) {
                //host == tmpHost mapped if needed
                host = tmpHost;
            } else {
                // will try dynamic mapping before adding P
                // P + port
                host = tmpHost + ".p" + port;
                rest = ".p" + port;
            }
        } else if (cfg != null && map != null && map.containsKey(host)) {
            // we have no port info
            host = (String) map.get(host);
            tryDynHM = false;
        } else if (globalHF != null && globalHF.containsKey(host)) {
            host = (String) globalHF.get(host);
            tryDynHM = false;
        }

        // Dynamic mapping is considered only when no static mapping applied and a config exists.
        // For link-out, an over-long host whose native URL gives match 0 or -2 must have a
        // shortcut config; without one the client is sent natively and the session removed.
        if (tryDynHM && cfg != null) {

            if (cfg.linkout) {
                tryDynHM = cfg.dynHostMapping;
                // check for space
                if (shouldBeDynHostMapping(locationBuilder,host)) {
                    // check for shortcuts; if none is found, redirect to the native URL
                    String urlToCheck = protocol+"://"+nativeHost + navigationSession.getProperty("APPLICATION_TARGET_PATH", false);
                    String rewritingPattern = (String) navigationSession.getProperty("REWRITING_PATTERN", false);
                    int match = 0;
                    if (rewritingPattern != null) {
                        match = MuseProxyServerUtils.matchRewritingPatternsDetails(urlToCheck, rewritingPattern, false);
                    }
                    if (match == 0 || match == -2 ) {
                        Object [] retVal = new Object[1];
                        if (MuseProxyServerUtils.getShortcut((String)navigationSession.getSessionID(false),
                              (String)navigationSession.getProperty("appID", false),
                              source.getIdentifier(),urlToCheck, retVal) == null || retVal[0] == null) {
                            constructNativeRedirectReply(navigationSession);
                            this.clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                            return;
                        } else {
                            // The shortcut's own config decides whether dynamic mapping applies to
                            // this host.
                            tryDynHM = ((WebModuleApplication.MinConfig) retVal[0]).dynHostMapping;
                        }
                    }

                }
            } else {
                tryDynHM = cfg.dynHostMapping;
            }

            // With a port, the port-free tmpHost is what gets hashed, but the length test uses the
            // full host, and the ".p" port suffix is appended back afterwards.
            if (tryDynHM) {
                if (rest == null) {
                    host = tryDynHostMapping(locationBuilder,host,host);
                } else {
                    host = tryDynHostMapping(locationBuilder, host, tmpHost) + rest;
                }
            }
        }

        if (sep=='.') {
            locationBuilder.append(host + '.');
        } else {
            locationBuilder.append(MuseProxyServerUtils.changePeriods(host) + '.');
        }

        // path
        
        String proxyFQDN = getProxyAddress(navigationSession);

        // Type3 links need a non-blank proxy address to append the target labels to; without one
        // the request fails.
        if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
            locationBuilder.append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
        } else {
            throw new Exception("Proxy by Host name (Type 3 Links) works only with a fully qualified domain name for the proxy.");
        }
        locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", true));

        locationBuilder.insert(0, mnmProto + "://");

        constructRedirectReply(locationBuilder.toString(), false);

        // Same FR rule as the path-style builder: stored only for reusable sessions opened without
        // a url.
        if (this.reuse && (urlParam == null || urlParam.trim().isEmpty())) { // required to add this property only if direct link redirect is not needed
            navigationSession.setProperty("FR", locationBuilder.toString());
        }
     }

    /**
     * Checks if a dynamic mapping is needed
     *
     * @param soFar What we have in the rewritten URL so far
     * @param toCompare What we have to add to the soFar
     *
     * @return true iff need dyn mapping
     */
    public static boolean shouldBeDynHostMapping(StringBuilder soFar, String toCompare) {
        // Counts the labels built so far plus the host with periods changed, e.g. 40 characters
        // built and a 28-character host gives 68, above 63, so mapping is needed; exactly 63 is
        // allowed.
        String fullHost = MuseProxyServerUtils.changePeriods(toCompare);
        // we know it is the last one added, so we only check > 63
        int s = (soFar+fullHost).length();
        if ( s > 63) {
            return true;
        }
        return false;
    }

    /**
     * Tries dynamic mapping and it returns the full mapped host
     *
     * @param soFar UpTo what we built so far
     * @param toCompare What we have to add to the soFar
     * @param host The host to map
     * @return The mapped host
     */
    public static String tryDynHostMapping(StringBuilder soFar, String toCompare, String host) {
        // we know it is the last one added, so we only check > 63
        int s = (soFar+MuseProxyServerUtils.changePeriods(toCompare)).length();
        // Applies the same 63-character test as shouldBeDynHostMapping, measuring toCompare but
        // replacing the separate host argument.
        if ( s > 63) {
            // too big, do dynamic mapping
            String full = host;
            // The long host becomes "rwpm" plus its hash, and the pair is recorded in the
            // proxy-wide dynamic host map under the new name; short hosts are returned unchanged
            // and nothing is recorded.
            host = "rwpm" + MuseProxyServerUtils.hash(full);
            MuseProxy.getDynHostMapping().put(host, full);
        }

        return host;
    }
    
    /**
     * Each call replaces the reply with a new one; every caller here passes false, so the status
     * is always 302. The Location header carries the raw URL while the HTML body gets an escaped
     * copy.
     */
    private void constructRedirectReply(String location, boolean use307) {
      reply = new Reply();

      if (use307) {
        this.reply.setStatusLine("HTTP/1.0 307 Temporary Redirect");
      } else {
        this.reply.setStatusLine("HTTP/1.0 302 Object moved");
      }
      this.reply.addHeaderField("Location", location);

      // escape the location before placing it into the HTML body
      String htmlLocation = location.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
              .replace("'", "&#39;").replace("\"", "&quot;");

      // create reply content
      String content = "<html><head><title>Object moved</title></head><body>\r\n" +
                       "<h2>Object moved to <a href='" + htmlLocation + "'>here" + "</a>.</h2>\r\n" +
                       "</body></html>";

      // The body is encoded with the platform default charset, since getBytes is called without
      // one.
      this.reply.setContent(new ByteArrayInputStream(content.getBytes()));

      this.reply.setHeaderField("Pragma", "no-cache");
    }
}
