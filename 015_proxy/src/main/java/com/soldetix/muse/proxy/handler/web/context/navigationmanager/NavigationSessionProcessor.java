/*
 * Validates the navigation session that a rewritten request carries and turns the outcome into a
 * reply. processRequest runs first. It checks the protocol, remote port and host, finds or
 * generates the navigation session ID, and tests the native URL against the session's rewriting
 * pattern. It stores the first failure in navigationSessionProcessingResult, or keeps SUCCESS.
 * processResult then maps that outcome to a reply once and caches the answer, and getReply returns
 * the reply it built. An expired session can be served anonymously, cloned for another client,
 * rebuilt from the codes in its ID, linked out to another source, or answered with a redirect or
 * error page chosen by NavigationSessionOptions.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.cookie.PrimaryCookieConfig;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingNavigationManager;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.limits.SuspendedUsersManager;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance serves one request. The constructor binds the module and the request,
 * processRequest fills the outcome fields, and processResult reads them to build resultReply, so
 * the two methods must be called in that order on the same instance.
 */
public class NavigationSessionProcessor {
  private WebModule webModule = null;
  private Request processedRequest = null;
  private String navigationSessionID = null;
  private NavigationSessionProcessingResult navigationSessionProcessingResult = null;
  /**
   * Set only when the rewriting pattern check fails, together with theNativeSiteURL. The
   * REDIRECT_IF_HOST_MATCH action reads both later, so they stay null for every other outcome.
   */
  private String theRewritingPatterns = null;
  private String theNativeSiteURL = null; 

  /**
   * Filled by the construct* helpers, by prepareMaxAgeReply and checkSuspendIfNecessary, or by the
   * recursive link-out handling. It is meaningful when processResult returns true.
   */
  private Reply resultReply = null;

  /**
   * Memo flags for processResult: processedResult says whether the result was already computed,
   * and resultValue holds the cached answer.
   */
  private boolean processedResult = false;
  private boolean resultValue = false;

  /**
   * Stylesheet file names; each is resolved against the parent web context's stylesheets directory
   * when an error reply is built.
   */
  public static final String DEFAULT_ON_EXPIRY_ERROR_STYLESHEET         = "OnExpiryError.xsl";
  public static final String DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET = "OnUrlMatchFailError.xsl";
  public static final String DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET     = "OnMissingIdError.xsl";



  /**
   * Action taken when the URL fails the rewriting pattern check. The default is REDIRECT.
   * NavigationSessionOptions can override it, and the session property "OMF" overrides both
   * through valueOf, where an unknown name is ignored.
   */
  public enum OnUrlMatchFail {
    REDIRECT, ERROR, REDIRECT_IF_HOST_MATCH;

    /**
     * Lists the constants in declaration order, each quoted, for example "['REDIRECT', 'ERROR',
     * 'REDIRECT_IF_HOST_MATCH']". The two sibling enums build their lists the same way.
     */
    public static String valuesToString() {
      StringBuilder enumToString = new StringBuilder("[");
      OnUrlMatchFail[] values = OnUrlMatchFail.values();

      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          enumToString.append(", ");
        }

        enumToString.append("'").append(values[i].toString()).append("'");
      }

      enumToString.append("]");
      return enumToString.toString();
    }
  }

  /**
   * Action taken when a request needs the original site but carries no navigation session ID.
   * processResultInternal defaults to ERROR when the options give no value.
   */
  public enum OnMissingID {
    REDIRECT, ERROR;

    public static String valuesToString() {
      StringBuilder enumToString = new StringBuilder("[");
      OnMissingID[] values = OnMissingID.values();

      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          enumToString.append(", ");
        }

        enumToString.append("'").append(values[i].toString()).append("'");
      }

      enumToString.append("]");
      return enumToString.toString();
    }
  }

  /**
   * Action taken when the navigation session has expired and cannot be cloned. The default is
   * LOGON. The three LOGON values go through constructAppSrcReply, while REDIRECT and ERROR are
   * answered directly.
   */
  public enum OnExpiry {
    REDIRECT, ERROR, LOGON, LOGON_REDIRECT, LOGON_REDIRECT_ACTIVE_ANONYMOUS;

    public static String valuesToString() {
      StringBuilder enumToString = new StringBuilder("[");
      OnExpiry[] values = OnExpiry.values();

      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          enumToString.append(", ");
        }

        enumToString.append("'").append(values[i].toString()).append("'");
      }

      enumToString.append("]");
      return enumToString.toString();
    }
  }

  /**
   * Outcome of processRequest. It starts as SUCCESS, and each other value is set by exactly one
   * check, which then returns at once, so only the first failing check is reported.
   */
  public enum NavigationSessionProcessingResult {
    SUCCESS,
    NAVIGATION_SESSION_HAS_EXPIRED,
    NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL,
    NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL,
    NAVIGATION_SESSION_REWRITING_PATTERN_EXCLUDE,
    REMOTE_PORT_DENIED,
    UNSUPPORTED_PROTOCOL,
    INVALID_HOST,
    SESSION_MAX_AGE;
  }

  /**
   * The result starts as SUCCESS. If processRequest is never called, or passes every check,
   * processResult treats the request as successful and only checks for suspension.
   */
  public NavigationSessionProcessor(WebModule webModule, Request processedRequest) {
    this.webModule = webModule;
    this.processedRequest = processedRequest;
    this.navigationSessionProcessingResult = NavigationSessionProcessingResult.SUCCESS;
  }

  /**
   * Will process the request to validate its NavigationSessionID. If one is not present a new one is generated and pushed in the
   * "MNM_SESSION_KEYWORD" attribute of the "processedRequest" object. The outcome is kept as the processing result.
   */
  public void processRequest(IPRule[] remotePorts) {
    // Generating a new navigation session ID is allowed only when the request carries a remote
    // host attribute or a session ID attribute. Otherwise a request without an ID skips generation
    // and goes straight to the host and pattern checks.
    boolean processingEnabled = false;
    String remoteHostPort = (String)processedRequest.getAttribute("MUSE_HOST_KEYWORD");
    String remoteHost = remoteHostPort;

    if(remoteHostPort != null || processedRequest.getAttribute("MNM_SESSION_KEYWORD") != null) {
      processingEnabled = true;
    }
    String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
    navigationSessionID = (String)(processedRequest.getAttribute("MNM_SESSION_KEYWORD"));

    // Protocol and port checks only run when a native site URL is known. An unexpected exception
    // here is logged and processing continues as if both checks had passed.
    try {
      //Make sure target can be reached only over the allowed protocol and remote ports
      if((nativeSiteURL != null) && (!nativeSiteURL.isEmpty())) {
        String protocol = (String)processedRequest.getAttribute("MUSE_PROTOCOL_KEYWORD");

        // A missing protocol attribute skips the protocol check. It also makes the default port
        // below 80, since only the exact string "https" selects 443.
        if(protocol != null) {
          protocol = protocol.toLowerCase(Locale.ROOT);

          if(!MuseProxyServerUtils.isProtocolSafe(protocol)) {
            navigationSessionProcessingResult = NavigationSessionProcessingResult.UNSUPPORTED_PROTOCOL;
            return;
          }
        }

        if((remoteHostPort != null) && (!remoteHostPort.isEmpty())) {
          // The port is taken after the last colon. For "host:8080" the port is 8080 and
          // remoteHost becomes "host". For "host", or when the text after the colon is not a
          // number, port stays -1 and remoteHost keeps the whole value.
          int posCol = remoteHostPort.lastIndexOf(':');
          int port = -1;

          if(posCol != -1) {
            String portStr = remoteHostPort.substring(posCol+1);

            try {
              port = Integer.parseInt(portStr);
            } catch(Exception e) {
              //ignore
            }
          } //if(posCol != -1)

          // Without an explicit numeric port, the default port of the protocol is what gets
          // checked against remotePorts: 443 for https and 80 otherwise.
          if(port == -1) {
            if("https".equals(protocol)) {
              port = 443;
            } else {
              port = 80;
            }
          } else { //if(port == -1)
            remoteHost = remoteHostPort.substring(0, posCol);
          } //else if(port == -1)

          // A denied port ends processing before any session lookup, so no navigation session is
          // attached or generated for such a request.
          if(!MuseProxyServerUtils.isPortAllowed(port, remotePorts)) {
            navigationSessionProcessingResult = NavigationSessionProcessingResult.REMOTE_PORT_DENIED;
            String parentHandlerId = webModule.getParentHandlerId();

            if(parentHandlerId == null) {
              parentHandlerId = "";
            }
            // The log prefix includes the navigation session ID only when the request supplied
            // one.
            String nsLog = ((navigationSessionID == null) ? "" : ("[navigationSessionID=" + navigationSessionID + "] "));
            MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "] " + nsLog + "[URL=" + nativeSiteURL + "] " + "Access to remote port, " + port + ", is denied.");
            return;
          } //if(!MuseProxyServerUtils.isPortAllowed(port, remotePorts))
        } //if((remoteHostPort != null) && (!remoteHostPort.isEmpty()))
      } //if((nativeSiteURL != null) && (!nativeSiteURL.isEmpty()))
    } catch(Exception e) {
      MuseProxy.log(1, this, "Unexpected exception when validating remote ports and protocol: " + MuseProxyUtils.getStackTrace(e));
    }

    // Existing ID path. The ID is bound to the request only when the client session knows it. The
    // age check runs next and wins over expiry, so an over-age ID gives SESSION_MAX_AGE even when
    // its session is gone. With no client session, session stays null and the result is
    // NAVIGATION_SESSION_HAS_EXPIRED.
    if((navigationSessionID != null) && (navigationSessionID.length() > 0)) {
      NavigationSession session = null;
      ClientSession clientSession = processedRequest.getSession();

      if(clientSession != null) {
        session = clientSession.getNavigationSession(navigationSessionID);

        if(session != null) {
          processedRequest.setNavigationSessionID(navigationSessionID);
        }

        if(clientSession.isTooOldByNSID(navigationSessionID)) {
          navigationSessionProcessingResult = NavigationSessionProcessingResult.SESSION_MAX_AGE;
          return;
        }
      } //if(clientSession != null)

      if(session == null) {
        navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED;
        return;
      }
    }

    boolean freshT1Session = false;

    // No ID, and processing is enabled. When the request demands a redirect to the original site,
    // the missing ID is reported instead of creating a session. Otherwise a fresh ID is generated
    // and stored in the MNM_SESSION_KEYWORD attribute.
    if(((navigationSessionID == null) || (navigationSessionID.length() == 0)) && processingEnabled) {
      if((processedRequest.getAttribute("RequireRedirectToOriginalSite") != null) && processedRequest.getAttribute("RequireRedirectToOriginalSite").equals("true")) {
        navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL;
        return;
      } else {
        navigationSessionID = generateNavigationSessionID(processedRequest);

        // generateNavigationSessionID returns null when there is no client session or every
        // candidate collided. In that case the attribute is left unset and freshT1Session stays
        // false, which means the missing-pattern exemption below does not apply.
        if(navigationSessionID != null) {
          freshT1Session = true;
          processedRequest.setAttribute("MNM_SESSION_KEYWORD", navigationSessionID);
        }
        processedRequest.setNavigationSessionID(navigationSessionID);
        NavigationSession session = processedRequest.getNavigationSession(true);

        // The client's address is recorded on the parent client session only once, when none is
        // stored yet and the request has a client connection.
        if(session.getParent().getHostAddress() == null) {
          if(processedRequest.getClient() != null) {
            session.getParent().setHostAddress(processedRequest.getClient().getInetAddress().getHostAddress());
          }
        }
      }
    } //if(((navigationSessionID == null) || (navigationSessionID.length() == 0)) && processingEnabled)

    // The session is fetched again here so that the existing-ID path and the new-ID path both
    // reach the host and pattern checks with the request's current session.
    NavigationSession session = processedRequest.getNavigationSession(true);

    // The host check runs after session setup, so a freshly generated ID is already attached even
    // when the host is then rejected. remoteHost has its port removed only when a numeric port was
    // parsed above.
    if(!MuseProxyServerUtils.isHostSafe(remoteHost)) {
      navigationSessionProcessingResult = NavigationSessionProcessingResult.INVALID_HOST;
      String parentHandlerId = webModule.getParentHandlerId();

      if(parentHandlerId == null) {
        parentHandlerId = "";
      }
      String nsLog = ((navigationSessionID == null) ? "" : ("[navigationSessionID=" + navigationSessionID + "] "));

      MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "] " + nsLog + ". The provided host is invalid [" + remoteHost + "]");
      return;
    } //if(!MuseProxyServerUtils.isHostSafe(remoteHost))

    if(session != null) {
      String rewritingPattern = (String)session.getProperty("REWRITING_PATTERN", true);

      // A session without a rewriting pattern gets the default derived from its original URL. This
      // happens only for IDs of length 8, 9 or 11, the layouts that constructAppSrcReply and the
      // cloning code can decode into application and source codes.
      if(rewritingPattern == null) {
        String origUrl = session.getOriginalURL();
        String defaultRewritingPattern = MuseProxyServerUtils.getRewritingPatternDefaultValue(origUrl);

        if((defaultRewritingPattern != null) && (navigationSessionID != null) && ((navigationSessionID.length() == 9) || (navigationSessionID.length() == 11) || (navigationSessionID.length() == 8))) {
          session.setProperty("REWRITING_PATTERN", defaultRewritingPattern);
        }
      } //if(rewritingPattern == null)

      // The pattern is read again because the block above may just have set it.
      rewritingPattern = (String)session.getProperty("REWRITING_PATTERN", true);
      boolean condition = false;
      // -127 marks "no match attempted". It survives when the pattern or the native URL is
      // missing, so those cases are reported as DOES_NOT_MATCH and never as EXCLUDE.
      int match = -127;

      // A match value of zero or less means the URL was not accepted by the patterns, and -1 means
      // an exclude pattern matched it. A session with no pattern fails too, unless it was
      // generated during this call.
      if((rewritingPattern != null) && (nativeSiteURL != null) && (nativeSiteURL.length() > 0)) {
        match = MuseProxyServerUtils.matchRewritingPatternsDetails(nativeSiteURL, rewritingPattern, false);
        if(match <= 0) {
          condition = true;
        }
      } else if((rewritingPattern == null) && (!freshT1Session)) {
        condition = true;
      }


      if(condition) {
        // -1: the URL is matched by an exclude pattern
        if(match == -1) {
          navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_EXCLUDE;
        }
        else {
          navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL;
        }
        // These are kept for processResultInternal, which retests the host of the native URL
        // against the same patterns when the action is REDIRECT_IF_HOST_MATCH.
        theRewritingPatterns = rewritingPattern;
        theNativeSiteURL     = nativeSiteURL;
        return;
      }
    } //if(session != null)
  }

  /**
   * Computes the reply decision once per instance, and repeated calls return the cached value.
   */
  public boolean processResult() throws MuseProxySerialLimitReachedException {
    if(processedResult) {
      return resultValue;
    }
    // Because the flag is set before the call, a call made after an exception returns false
    // without running processResultInternal again.
    processedResult = true; //processResultInternal may throw MuseProxySerialLimitReachedException
    resultValue     = processResultInternal();

    return resultValue;
  }

  /**
   * Builds a 403 reply with the localized SESSION_MAX_AGE_MNM message and drops any pending
   * APPLICATION_REQUEST_DATA from the navigation session. If anything throws before the reply
   * exists, a fixed English message with the same key is used, so resultReply is never left null.
   */
  protected void prepareMaxAgeReply(ClientSession session) {
    try {
      String messageKey = "SESSION_MAX_AGE_MNM";
      NavigationSession applicationsNavigationSession = processedRequest.getNavigationSession();
      String defaultMessage = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey);
      resultReply = this.webModule.constructErrorReply(403, defaultMessage, messageKey);
      String parentHandlerId = webModule.getParentHandlerId();

      if(parentHandlerId == null) {
        parentHandlerId = "";
      }
      MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "][URL=" + processedRequest.getURL() + "] Enforced session time limit has been reached (rewritten request).");

      if((applicationsNavigationSession != null) && (applicationsNavigationSession.getProperty("APPLICATION_REQUEST_DATA", true) != null)) {
        applicationsNavigationSession.removeProperty("APPLICATION_REQUEST_DATA", false);
      }
    } catch(Throwable t) {
      if(resultReply == null) {
        resultReply = this.webModule.constructErrorReply(403, "Enforced session time limit has been reached. Please close this entire browser instance with all of its windows and start again.", "SESSION_MAX_AGE_MNM");
      }
    }
  }

  /**
   * Builds a ban reply when usage limits are enabled and the user of the current navigation session is suspended.
   * @return true if the ban reply was constructed
   */
  protected boolean checkSuspendIfNecessary() {
    // The checks run from cheapest to costliest: the option flag, the request, its sessions, an
    // empty suspension list, then the user ID. Any of them returns false, and the request
    // continues as if the user were not suspended.
    try {
      if(!Boolean.valueOf(MuseProxy.getOptions().getRawString("USAGE_LIMITS_ENABLED")) || (processedRequest == null)) {
        return false;
      }
      NavigationSession applicationsNavigationSession = processedRequest.getNavigationSession();
      ClientSession session = processedRequest.getSession();

      if((applicationsNavigationSession == null) || (session == null)) {
        return false;
      }
      SuspendedUsersManager suspendedUsersManager = MuseProxy.getSuspendedUsersManager();

      // An empty suspended-users list lets the method skip looking up user and application IDs.
      if((suspendedUsersManager == null) || (suspendedUsersManager.size() <= 0)) {
        return false;
      }
      // The user and application are found through the navigation session's ID, so a request whose
      // session has no user recorded is never banned here.
      String navSessionID = applicationsNavigationSession.getSessionID(false);
      String logUserID = session.getUserID(navSessionID);

      if(logUserID == null) {
        return false;
      }
      String appID = session.getApplicationID(navSessionID);

      if(!suspendedUsersManager.isSuspended(appID, logUserID, true)) {
        return false;
      }
      String messageKey = "USAGE_LIMITS_EXCEEDED";
      String defaultMessage = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey);
      resultReply = this.webModule.constructErrorReply(403, defaultMessage, messageKey);
      // The BAN attribute marks this 403 as a ban reply rather than an ordinary error for whoever
      // handles the reply.
      resultReply.setAttribute("BAN", "t");
      String parentHandlerId = webModule.getParentHandlerId();

      if(parentHandlerId == null) {
        parentHandlerId = "";
      }
      MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "][URL=" + processedRequest.getURL() + "] Enforced usage limits for application " + appID + ", userID " + logUserID +
                    " exceeded. Any source and navigation request and new sessions made by this user will be rejected until the ban period expires or the ban is removed by the administrator.");

      // Pending application request data is removed so that it is not replayed after the ban.
      if(applicationsNavigationSession.getProperty("APPLICATION_REQUEST_DATA", true) != null) {
        applicationsNavigationSession.removeProperty("APPLICATION_REQUEST_DATA", false);
      }
      return true;
    } catch(Throwable e) {
      return false;
    }
  }

  /**
   * Builds the reply matching the navigation session processing result.
   *
   * @return true if the constructed reply must be returned to the client
   */
  private boolean processResultInternal() throws MuseProxySerialLimitReachedException {
    // Success and max-age are decided before the options are read. A successful request returns
    // true only when a ban reply was built.
    if(NavigationSessionProcessingResult.SUCCESS.equals(navigationSessionProcessingResult)) {
      if(checkSuspendIfNecessary()) {
        return true; //true: client is suspended
      }
      return false;
    } else if(NavigationSessionProcessingResult.SESSION_MAX_AGE.equals(navigationSessionProcessingResult)) {
      prepareMaxAgeReply(processedRequest.getSession());
      return true;
    }
       
    // The options object may be absent. Every branch below then falls back to its built-in default
    // action.
    NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");

    if(NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED.equals(navigationSessionProcessingResult)) {
      // Anonymous access is tried first. tryAnonymous may replace the request's client session and
      // session ID, so the age check right after uses the adopted session. Without anonymous
      // access the expiry options decide.
      if(tryAnonymous()) {
        ClientSession session = processedRequest.getSession();
        if((session != null) && session.isTooOldByNSID(processedRequest.getNavigationSessionID())) {
          prepareMaxAgeReply(session);
          return true;
        } else {
          if(checkSuspendIfNecessary()) {
            return true; //true: client is suspended
          }
          return false;
        }
      } else {
        return processNavigationSessionHasExpiredResult(navigationSessionOptions);
      }
    } else if(NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL.equals(navigationSessionProcessingResult)) {
      // With no configured option, a missing ID gives the MISSING_NAVIGATION_SESSION error page.
      // REDIRECT sends the client to the native URL and clears the cookie ID.
      OnMissingID onMissingID = OnMissingID.ERROR;
      if((navigationSessionOptions != null) && (navigationSessionOptions.getOnMissingID() != null)) {
        onMissingID = navigationSessionOptions.getOnMissingID();
      }
      if(OnMissingID.REDIRECT.equals(onMissingID)) {
        constructRedirectReply();
        return true;
      } else if(OnMissingID.ERROR.equals(onMissingID)) {
        WebContext parentWebContext = this.webModule.getParentWebContext();
        File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET);
        String messageKey = "MISSING_NAVIGATION_SESSION";
        String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
        constructRedirectErrorReply("", defaultMessage, messageKey, stylesheetFile);
        return true;
      }
    } else if(NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL.equals(navigationSessionProcessingResult) ||
        NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_EXCLUDE.equals(navigationSessionProcessingResult)) {

      // Suspension is checked before any link out, so a banned user cannot reach another source by
      // following an unmatched link.
      if(checkSuspendIfNecessary()) {
        return true; //true: client is suspended
      }

      OnUrlMatchFail onUrlMatchFail = OnUrlMatchFail.REDIRECT;

      if((navigationSessionOptions != null) && (navigationSessionOptions.getOnUrlMatchFail() != null)) {
        onUrlMatchFail = navigationSessionOptions.getOnUrlMatchFail();
      } //if((navigationSessionOptions != null) && (navigationSessionOptions.getOnUrlMatchFail() != null))

      NavigationSession navSess = processedRequest.getNavigationSession();
      // Link-out for excluded URLs is off unless the options enable it, and the session property
      // "OMFLE" overrides the option. URLs that merely do not match always try a link out, while
      // excluded URLs try one only when loExclude is true.
      boolean loExclude = false;

      if(navigationSessionOptions != null) {
        loExclude = navigationSessionOptions.isLoExclude();
      } //if(navigationSessionOptions != null)

      if(navSess != null) {
        String loExcludeStr = (String) navSess.getProperty("OMFLE", true);
        if( loExcludeStr != null) {
          loExclude = Boolean.parseBoolean(loExcludeStr);
        } //if( loExcludeStr != null)
      } //if(navSess != null)

      boolean tryToLinkOut = false;

      if(loExclude || !NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_EXCLUDE.equals(navigationSessionProcessingResult)) {
        tryToLinkOut = constructShortcutReply(false, null, null, null, null);
      }

      // Pending application request data is dropped, whether or not the link out worked, unless
      // the session's "KUD" property is "true".
      if((navSess != null) && (navSess.getProperty("APPLICATION_REQUEST_DATA", true) != null) && (!Boolean.valueOf((String)navSess.getProperty("KUD", false)))) {
        navSess.removeProperty("APPLICATION_REQUEST_DATA", false);
      }

      if(tryToLinkOut) {
        return true;
      }

      // The per-session "OMF" action is applied only after the link out failed, and a value that
      // names no constant keeps the current action.
      if(navSess != null) {
        String navOption = (String)navSess.getProperty("OMF", true);

        if(navOption != null) {
          try {
            onUrlMatchFail = OnUrlMatchFail.valueOf(navOption);
          } catch(Exception e) {}
        } //if(navOption != null)
      }
      switch(onUrlMatchFail) {
      case REDIRECT:
        constructRedirectReply();
        return true;
      case REDIRECT_IF_HOST_MATCH:
        if((theRewritingPatterns != null) && (theNativeSiteURL != null)) {
          try {
            URL url = new URL(theNativeSiteURL);
            String host = url.getHost();
            if((host != null) && (MuseProxyServerUtils.matchRewritingPatterns(processedRequest, "http://" + host, theRewritingPatterns))) {
              constructRedirectReply(theNativeSiteURL, true);
              return true;
            }
          } catch(MalformedURLException e) {
          }
        }
      // The error page uses the stylesheet for failed URL matches and a localized message that
      // includes the navigation session ID.
      case ERROR:
        WebContext parentWebContext = this.webModule.getParentWebContext();
        File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET);
        String messageKey = "REWRITING_PATTERNS_NOT_MATCH";
        String defaultMessage = ResourceBundleUtil.getLocalizedMessage(processedRequest.getSession(), navSess, messageKey, navigationSessionID);
        constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
        return true;
      default:
        break;
      }
    } else if(NavigationSessionProcessingResult.UNSUPPORTED_PROTOCOL.equals(navigationSessionProcessingResult)) {
      String messageKey = "UNSUPPORTED_PROTOCOL";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, null);
      return true;
    } else if(NavigationSessionProcessingResult.INVALID_HOST.equals(navigationSessionProcessingResult)) {
      String messageKey = "INVALID_HOST";
      // Unlike the other two, the invalid-host message is localized from the client and navigation
      // sessions, since processRequest has already attached a session by the time it rejects the
      // host.
      String defaultMessage = ResourceBundleUtil.getLocalizedMessage(processedRequest.getSession(), processedRequest.getNavigationSession(), messageKey);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, null);
      return true;
    } else if(NavigationSessionProcessingResult.REMOTE_PORT_DENIED.equals(navigationSessionProcessingResult)) {
      String messageKey = "REMOTE_PORT_DENIED";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, null);
      return true;
    }

    //side-effect free result: we can allow the client to continue the interaction with the navigation manager
    return false;
  }

  /**
   * The NavigationSession has expired for the current client. If allowed, it is cloned for the current client;
   * otherwise, depending on options, the client may
   * <ul>
   *  <li>get asked to re-logon</li>
   *  <li>get re-directed to its original native url</li>
   *  <li>get an error page</li>
   * </ul>
   */
  private boolean processNavigationSessionHasExpiredResult(NavigationSessionOptions navigationSessionOptions) throws MuseProxySerialLimitReachedException {


    // A MAX_SUBSEQUENT_CLIENTS value of 0 turns cloning off. A negative value allows any number of
    // clients, because the limit is only enforced when it is positive.
    int maxSubsequentClients = MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS");
    //Try to clone the Navigation Session for the current client, unless too many clients already use it.
    if (maxSubsequentClients != 0) {
      String navigationSessionID = (String)(processedRequest.getAttribute("MNM_SESSION_KEYWORD"));
      // The expired ID is looked up across all client sessions, to find the session that another
      // client created and that this client is now following a link into.
      NavigationSession navigationSession = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID, true);
      ClientSession currentClientSession = processedRequest.getSession();
      PrimaryCookieConfig pcc = PrimaryCookieConfig.getInstance();
      // Cloning is skipped when the primary cookie configuration is secure, and also when the
      // session or the current client session is unknown. Those cases go to the OnExpiry handling.
      if ((navigationSession != null) && (currentClientSession != null) && ((pcc == null) || (!pcc.isSecure()))) {
        Set<String> clientSessionsCloned = navigationSession.getClientSessionsUsingThisClonedNavigationSession();
        boolean canCloneSession = true;
        boolean currentClientSessionAlreadyInClonedSessions = false;
        //Check if current client is again allowed to clone/use the NS
        synchronized (clientSessionsCloned) {
          currentClientSessionAlreadyInClonedSessions = clientSessionsCloned.contains(currentClientSession.getSessionID());
        }
        if (!currentClientSessionAlreadyInClonedSessions) {
          // A client already in the set is always let back in. A new client is refused when it
          // would exceed the limit. For example, with a limit of 2 and two other clients listed, 2
          // + 1 > 2 refuses the clone.
          if ((maxSubsequentClients > 0) && ((clientSessionsCloned.size() + 1) > maxSubsequentClients)) {
            canCloneSession = false;
            String parentHandlerId = webModule.getParentHandlerId();
            if(parentHandlerId == null) {
              parentHandlerId = "";
            }
            MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "] Maximum number of clients allowed to navigate on Type 2 links generated by another Client '" +
                      maxSubsequentClients + "' has been reached for the Navigation Session having the '" + navigationSessionID + "' ID.");
          }
        }
        if (canCloneSession) {
          String navigationSessionCloneID = null;
          // The clone ID keeps the codes of the original ID. For 11 characters the layout is 3
          // application, 1 group and 3 source characters. For 9 characters it is 2, 1 and 2. For 8
          // characters it is 2 application and 2 source characters with no group, and the rest of
          // the ID is regenerated.
          if ((navigationSessionID.length() == 9) || (navigationSessionID.length() == 11) || (navigationSessionID.length() == 8)) {
            int k = (navigationSessionID.length() == 11) ? 1 : 0;
            String app = navigationSessionID.substring(0, 2 + k);
            String grp = "";
            String src = "";
            if ((navigationSessionID.length() == 9) || (navigationSessionID.length() == 11)) {
              grp = navigationSessionID.substring(2 + k, 3 + k);
              src = navigationSessionID.substring(3 + k, 5 + k + k);
            } else {
              src = navigationSessionID.substring(2, 4);
            }
            navigationSessionCloneID = ClientSession.generateNavigationSessionID(app, grp, src);
          } else {
            // Other ID lengths carry no decodable codes, so the client session generates a plain
            // new ID.
            navigationSessionCloneID = currentClientSession.generateNavigationSessionID();
          }
          NavigationSession navigationSessionClone = null;
          try {
            navigationSessionClone = navigationSession.clone(navigationSessionCloneID);
          } catch (Exception e) {
            String parentHandlerId = webModule.getParentHandlerId();
            if(parentHandlerId == null) {
              parentHandlerId = "";
            }
            MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot clone Navigation Session '"+ navigationSessionID + "': " + (MuseProxyUtils.getStackTrace(e)));
          }
          if (navigationSessionClone != null) {
            //Add the clientSessionID to the list of clientSessions that are using the cloned navigationSession. In this way we will know
            //if the current client has already cloned the NS.
            synchronized (clientSessionsCloned) {
              clientSessionsCloned.add(currentClientSession.getSessionID());
            }
            // The clone is re-parented to the current client session and registered there with the
            // request, so later requests with the clone ID resolve in this client's own session.
            navigationSessionClone.setParent(currentClientSession);
            currentClientSession.addNavigationSession(processedRequest, navigationSessionClone);

            MuseProxy.getStatistics().log(200, this, "289", new String[] {navigationSessionCloneID, navigationSessionID});
            String requestedLocation = (String) processedRequest.getAttribute("RequestedLocation");

            String type3 = (String)navigationSession.getProperty("Type3", true);

            // For Type3 sessions, the redirect target is rebuilt by rewriting the request URL with
            // the clone ID, the proxy ID and the content type as markers. Without a navigation
            // manager address the request cannot be rewritten, so an error page is returned.
            if(Boolean.valueOf(type3)) {
             String mnmHP = (String) processedRequest.getAttribute("NavigationManagerAddress");
             if(mnmHP == null) {
               WebContext parentWebContext = this.webModule.getParentWebContext();
               File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
               String messageKey = "REQUEST_CANNOT_BE_FULFILLED";
               String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
               constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
               return true;
             }

             String targetURL = processedRequest.getURL();
             HashMap markers = new HashMap();
             markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionCloneID);
             String proxyID = (String)processedRequest.getAttribute("ID_KEYWORD");
             String contentType = (String)processedRequest.getAttribute("MUSE_CONTENT_TYPE_KEYWORD");

             if(proxyID != null) {
               markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
             }

             if(contentType != null) {
               markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), contentType);
             }
             requestedLocation = MuseProxyServerUtils.rewriteMNMUrl3(targetURL, markers, mnmHP, MuseProxyServerUtils.getProtocolForRequest(processedRequest), null, null, navigationSession.getProperty("MC", true));
            }
            else {
             // For other sessions, only the ID inside the requested location is replaced. The
             // segment "/" + keyword + "=" + old ID becomes the same segment with the clone ID,
             // and the rest of the location is left as it is.
             String sessionPrefix = "/" + Constants.getProperty("MNM_SESSION_KEYWORD") + "=";
             requestedLocation = requestedLocation.replace(sessionPrefix + navigationSessionID, sessionPrefix + navigationSessionCloneID);
            }

            // The client session is validated before the redirect reply is built for the clone.
            webModule.validateClientSession();

            constructRedirectReply(requestedLocation, false);
            return true;
          }
        }
      }
    }

    // When no cloning happened, the configured expiry action applies, with LOGON as the default.
    OnExpiry onExpiry = OnExpiry.LOGON;
    if((navigationSessionOptions != null) && (navigationSessionOptions.getOnExpiry() != null)) {
      onExpiry = navigationSessionOptions.getOnExpiry();
    }

    if(OnExpiry.LOGON.equals(onExpiry) || OnExpiry.LOGON_REDIRECT_ACTIVE_ANONYMOUS.equals(onExpiry) || OnExpiry.LOGON_REDIRECT.equals(onExpiry)) {
      constructAppSrcReply(onExpiry, navigationSessionOptions);
      return true;
    } else if(OnExpiry.REDIRECT.equals(onExpiry)) {
      //Only navigation session IDs of a known length are redirected to the native URL
      if ((navigationSessionID.length() >= 7) && (navigationSessionID.length() <= 12)) {
        constructRedirectReply();
      } else {
        WebContext parentWebContext = this.webModule.getParentWebContext();
        File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
        String messageKey = "NAVIGATION_SESSION_EXPIRED";
        String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
        constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
      }

      return true;
    } else if(OnExpiry.ERROR.equals(onExpiry)) {
      WebContext parentWebContext = this.webModule.getParentWebContext();
      File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
      String messageKey = "NAVIGATION_SESSION_EXPIRED";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
      return true;
    }
    return false;
  }

  /**
   * Redirects to the request's native site URL and removes the cookie ID. It is used wherever the
   * client must return to the original site.
   */
  private void constructRedirectReply() {
    String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
    constructRedirectReply(nativeSiteURL, true);
  }

  /**
   * Looks up, in the first web module of the application, another source that claims the native URL as a shortcut.
   * @return the ID of that source, or null if there is none or it is the current source
   */
  private String getShortcut(String navigationSessionID, String applicationID, String sourceID, String nativeSiteURL, long[] retLastUpdate, boolean[] retEnforceHTTPS) {
    // Only the first web module of the application is consulted, because the loop breaks after one
    // pass. A source ID is returned only when that module maps the native URL to a different
    // source. Its last-update time and HTTPS flag are then written to the first slot of the out
    // arrays. Any throwable yields null.
    if((navigationSessionID != null) && (applicationID != null) && (sourceID != null)) {
      try {
       WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);
       if(wca != null) {
         Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
         WebModule webModule = null;
         String srcID = null;

         for(Iterator<WebModule> iterator = wmc.iterator(); iterator.hasNext(); ) {
           webModule = iterator.next();
           srcID = ((WebModuleApplication)webModule).getShortcutSourceID(nativeSiteURL);

           if (!(srcID == null || sourceID.equals(srcID))) {
             if((retLastUpdate != null) && (retLastUpdate.length > 0)) {
               retLastUpdate[0] = ((WebModuleApplication) webModule).getLastUpdate();
             }
             if((retEnforceHTTPS != null) && (retEnforceHTTPS.length > 0)) {
               retEnforceHTTPS[0] = ((WebModuleApplication) webModule).isEnforceHTTPS();
             }

             return srcID;
           }
           break;
         }
       }
      } catch(Throwable t) {}
    }
    return null;
  }

  /**
   * Anonymous access requires the option to be on, a client session created by this very request,
   * no Cookie header, and a known navigation session. A failed condition or any exception returns
   * false, and the request is left untouched.
   */
  private boolean tryAnonymous() {
    try {
      if(!MuseProxy.getOptions().getBoolean("ANONYMOUS_CONFIG")) {
        return false;
      }
      if(!Boolean.valueOf((String)processedRequest.getAttribute("NewClientSessionCreated"))) {
        return false;
      }
      if(processedRequest.getHeaderField("Cookie") != null) {
        return false;
      }

      String navigationSessionID = (String)processedRequest.getAttribute("MNM_SESSION_KEYWORD");
      if(navigationSessionID == null) {
        return false;
      }

      NavigationSession navigationSession = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID, false);
      if(navigationSession == null) {
        return false;
      }

      // The method-specific property comes first. A GET request reads "ANPT_GET", and a blank
      // value falls back to the general "ANPT" pattern.
      String method = processedRequest.getCommand().toUpperCase(Locale.ROOT);
      String anPt = (String)navigationSession.getProperty("ANPT_" + method, true);

      if((anPt == null) || (anPt.trim().length() == 0)) {
        anPt = (String)navigationSession.getProperty("ANPT", true);
      }

      if((anPt == null) || (anPt.trim().length() == 0)) {
        return false;
      }

      if(!MuseProxyServerUtils.matchRewritingPatterns(processedRequest, processedRequest.getURL(), anPt)) {
        return false;
      }

      MuseProxy.log(4, this, "Anonymous request accepted [navigationSessionID=" + navigationSessionID + "]: " + processedRequest.getCommand() + " " + processedRequest.getURL());
      navigationSession.updateLastAccessedTime();
      ClientSession parentCS = navigationSession.getParent();

      // With in-memory storage, the parent client session must still hold the navigation session,
      // otherwise there is nothing to adopt.
      if(MuseProxy.getSessionManager().isMemoryStorage()) {
        if((parentCS == null) || (!parentCS.containsNavigationSession(navigationSessionID))) {
          return false;
        }
      }

      // The request is rebound to the owner's client session and marked as anonymous ("A"). The
      // new-session flag is cleared, so later code treats it as an existing session.
      processedRequest.setAttribute("NewClientSessionCreated", "false");
      processedRequest.setSession(parentCS);
      processedRequest.setNavigationSessionID(navigationSessionID);
      processedRequest.setAttribute("A", "true");

      // A CORS preflight is flagged only when all three preflight headers are present and the
      // session's "PFSD" property is not "true".
      if("OPTIONS".equals(method) && (processedRequest.getHeaderField("Access-Control-Request-Method") != null) &&
          (processedRequest.getHeaderField("Access-Control-Request-Headers") != null) && (processedRequest.getHeaderField("Origin") != null) &&
          (!Boolean.valueOf((String)navigationSession.getProperty("PFSD", false)))) {
        processedRequest.setAttribute("PreFlightI", "true");
      }
    } catch(Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Compares application codes as base-36 numbers, so "0A", "0a" and "A" all compare equal to 10.
   * The prefix is 3 characters for 11-character IDs and 2 otherwise. Any parse or length failure
   * returns false.
   */
  private static boolean navSessionBelongsTo(String navigationSessionID, String appCode) {
    try {
      String nsAppCode = "";

      if (navigationSessionID.length() == 11)
          nsAppCode = navigationSessionID.substring(0, 3);
      else
          nsAppCode = navigationSessionID.substring(0, 2);

      int nsAppCodeInt = Integer.valueOf(nsAppCode, 36);
      int appCodeInt   = Integer.valueOf(appCode, 36);

      return nsAppCodeInt == appCodeInt;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Links the request out to the source that claims its native URL. Null arguments are filled from
   * the navigation session properties "appID", "SOURCE_ID", "rp" and "gid". It returns true when
   * resultReply holds a redirect or an internally handled reply. When getExistent is true, only
   * reuse of an existing session counts, and no new logon is started.
   */
  private boolean constructShortcutReply(boolean getExistent, String applicationID, String sourceID, String rootPath, String groupID) {
    String navigationSessionID = (String)(processedRequest.getAttribute("MNM_SESSION_KEYWORD"));

    try {
      String mnmAddress = (String) processedRequest.getAttribute("NavigationManagerAddress");

      if(mnmAddress == null) {
        return false;
      }

      String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
      String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

      NavigationSession navSess = processedRequest.getNavigationSession();

      // Without a navigation session, all three identifiers must be passed in, because there is
      // nothing to read them from.
      if((navSess == null) && ((applicationID == null) || (sourceID == null) || (rootPath == null))) {
        return false;
      }
      String grpParameter = "";

      if((applicationID == null) || (sourceID == null) || (rootPath == null)) {
        applicationID = (String)navSess.getProperty("appID", false);
        sourceID      = (String)navSess.getProperty("SOURCE_ID", false);
        rootPath      = (String)navSess.getProperty("rp", false);
      }
      if((groupID == null) && (navSess != null)) {
        groupID = (String)navSess.getProperty("gid", false);
      }


      if((applicationID != null) && (sourceID != null) && (rootPath != null)) {
        if(groupID != null) {
          grpParameter = "groupID=" + groupID + "&";
        } //if(groupID != null)

        long[]    lastUpdate   = new long[1];
        boolean[] enforceHTTPS = new boolean[1];

        // Without another source claiming the URL there is nothing to link to, so the caller falls
        // back to its own handling.
        String newSourceID      = getShortcut(navigationSessionID, applicationID, sourceID, nativeSiteURL, lastUpdate, enforceHTTPS);

        if(newSourceID == null) {
          return false;
        }
        String appSrcUrl = null;

        try {
          ClientSession  clientSession = processedRequest.getSession();
          String         linkOutNavSessID = null;
          NavigationSession linkOutNavSess = null;
          // The client's sessions are searched for one of the target source that can be reused.
          // Its ID must belong to the same application and have a decodable length. It must also
          // be created after the module's last update and have no pending application request
          // data.
          Map<String, NavigationSession> ns = clientSession.getNavigationSessions();

          if(ns != null) {
            String appCode = "";

            // The application code prefix is 3 characters for 11-character IDs and 2 otherwise,
            // matching the ID layouts used for cloning.
            if (navigationSessionID.length() == 11)
                appCode = navigationSessionID.substring(0, 3);
            else
                appCode = navigationSessionID.substring(0, 2);

            synchronized(ns) {
              for(NavigationSession value: ns.values()) {
                linkOutNavSess        = value;
                String tmpSourceID    = (String)linkOutNavSess.getProperty("SOURCE_ID", false);

                if(newSourceID.equals(tmpSourceID)) {
                  String newLinkOutNavSessID = linkOutNavSess.getSessionID(true);

                  if((newLinkOutNavSessID != null) && (navSessionBelongsTo(newLinkOutNavSessID, appCode)) &&
                      ((newLinkOutNavSessID.length() == 9) || (newLinkOutNavSessID.length() == 11) || (newLinkOutNavSessID.length() == 8)) &&
                      (lastUpdate[0] < linkOutNavSess.getCreationTime()) && (linkOutNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null)) {
                    linkOutNavSessID = newLinkOutNavSessID;
                    break;
                  }
                }
              }
            }

            if((linkOutNavSessID != null) && (linkOutNavSess != null)) {
              String type3 = (String)linkOutNavSess.getProperty("Type3", true);

              String mnmHP = (String) processedRequest.getAttribute("NavigationManagerAddress");

              if(mnmHP != null) {
                HashMap markers = new HashMap();
                markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), linkOutNavSessID);
                String proxyID = (String)processedRequest.getAttribute("ID_KEYWORD");
                String contentType = (String)processedRequest.getAttribute("MUSE_CONTENT_TYPE_KEYWORD");

                if(proxyID != null) {
                  markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                }

                if(contentType != null) {
                  markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), contentType);
                }

                // Type3 sessions are rewritten with rewriteMNMUrl3, which also takes the "MC"
                // property. The others use rewriteMNMUrl. Both keep the session's interface
                // settings for http and https.
                if(Boolean.valueOf(type3)) {
                  appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl3(nativeSiteURL, markers, mnmHP, proto, (String)linkOutNavSess.getProperty("IF_HTTP", false), (String)linkOutNavSess.getProperty("IF_HTTPS", false), linkOutNavSess.getProperty("MC", true));
                } else {
                  appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl(nativeSiteURL, markers, mnmHP, proto, (String)linkOutNavSess.getProperty("IF_HTTP", false), (String)linkOutNavSess.getProperty("IF_HTTPS", true));
                }
              } //if(mnmHP != null)
            } //if((linkOutNavSessID != null) && (linkOutNavSess != null))
          } //if(ns != null)
        } catch(Exception ex) { //try
          String parentHandlerId = webModule.getParentHandlerId();
          if(parentHandlerId == null) {
            parentHandlerId = "";
          }
          MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "] " + "Exception while linking out from source " + sourceID + " to " + newSourceID + " source, " +
                        "when trying to reuse an existent navigation session:" +
                        MuseProxyUtils.getStackTrace(ex));
          appSrcUrl = null;
        } //catch(Exception ex)

        if(appSrcUrl == null) {
          // When only an existing session would do, the caller gets false and builds its own
          // reply.
          if(getExistent) {
            return false;
          }

          try {
            // The link out is first handled internally as a source request; redirecting to the source logon is the fallback.
            boolean fallback = false;

            // The "LO" attribute limits the internal attempt to one pass. The first pass rewrites
            // the request into a source action and handles it recursively, and a request already
            // marked with "LO" goes straight to the redirect fallback.
            if(!Boolean.valueOf((String)processedRequest.getAttribute("LO"))) {
              Object scheme = processedRequest.getAttribute("hdrScheme");
              // All request attributes except "hdrScheme" are cleared. The URL becomes the source
              // action under rootPath, and the Host header becomes the navigation manager address,
              // so the request handler treats it as a fresh source request.
              processedRequest.getAttributes().clear();
              if(scheme != null){
                processedRequest.setAttribute("hdrScheme", scheme);
              }
              processedRequest.setAttribute("LO", "true");
              processedRequest.setURL(rootPath + "?" + grpParameter + "action=source&sourceID=" + newSourceID + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8"));
              processedRequest.setHeaderFields("Host", mnmAddress);
              try {

                if(navSess != null) {
                  // The recursive request carries the session's authentication token as "LO-AT".
                  // "LO-EHS" asks for HTTPS when the request came over http and HTTPS is enforced,
                  // when only the SSL port is enabled, or when the session started over https.
                  String loAt = (String)navSess.getProperty("AUTHENTICATION_TOKEN", true);
                  if(loAt != null) {
                    processedRequest.setAttribute("LO-AT", loAt);
                  }

                  if("http".equals(proto) && (enforceHTTPS[0] || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED"))
                      && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))
                      || "https".equals((String)navSess.getProperty("START_PROTO",true)))) {
                    processedRequest.setAttribute("LO-EHS", "true");
                  }
                }

                // The request is handled recursively by the parent request handler, and the reply
                // is then taken from the parent handler. The temporary attributes are removed
                // afterwards.
                processedRequest.setAttribute("recursive", "true");
                processedRequest.setAttribute("webContextID", applicationID);
                webModule.getParentWebContext().getParentRequestHandler().setHandledRequest(processedRequest);
                webModule.getParentWebContext().getParentRequestHandler().handleRequest();

                processedRequest.removeAttribute("recursive");
                processedRequest.removeAttribute("ResendHTTPCookie");
                processedRequest.removeAttribute("LO-EHS");
                resultReply = webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getReply();
                MuseProxy.log(8, this, "Getting reply in constructShortcutReply:" + resultReply);

                // A reply not marked "LO-Deny" is accepted as the result, and the request's Origin
                // is echoed with credentials allowed. A denied reply or any exception switches to
                // the redirect fallback.
                if(!Boolean.valueOf((String)resultReply.getAttribute("LO-Deny"))) {
                  try {
                    String origin = processedRequest.getHeaderField("Origin");

                    if((origin != null) && (!origin.isEmpty())) {
                      resultReply.setHeaderField("Access-Control-Allow-Origin", origin);
                      resultReply.setHeaderField("Access-Control-Allow-Credentials", "true");
                    }
                  } catch(Throwable e) {}
                    return true;
                }
                fallback = true;
              } catch (Exception e) {
                fallback = true;
              }
            } else {
              fallback = true;
            }

            if(fallback) {
              // The redirect is upgraded to https, with the address port adjusted, when the
              // request is http and either the module enforces HTTPS or only the SSL port is
              // enabled.
              if((enforceHTTPS[0] || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED"))
                  && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))) && "http".equals(proto)) {
                    proto = "https";
                    if(mnmAddress != null) {
                      mnmAddress = MuseProxyServerUtils.adjustPort(mnmAddress, "https");
                    }
              }
              appSrcUrl = proto + "://" + mnmAddress + rootPath + "?" + grpParameter + "action=source&sourceID=" + newSourceID  + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8");
              MuseProxy.log(4, this, "LinkOut performed by redirecting to (logon may be necessary): " + appSrcUrl);
            }
          } catch (UnsupportedEncodingException ex) {
            if((enforceHTTPS[0] || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED"))
                && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))) && "http".equals(proto)) {
                  proto = "https";
                  if(mnmAddress != null) {
                    mnmAddress = MuseProxyServerUtils.adjustPort(mnmAddress, "https");
                  }
            }
            appSrcUrl = proto + "://" + mnmAddress + rootPath + "?" + grpParameter + "action=source&sourceID=" + newSourceID + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&url=" + nativeSiteURL;
          }
        } else {
          // A reused session gets its cookie resent when needed, before the redirect is built.
          MuseProxyServerUtils.setResendCookieIfNeeded(appSrcUrl, processedRequest);
        }

        // POST requests get the post-redirect reply and all others a plain redirect. In both cases
        // the request's Origin is then echoed for CORS.
        if("POST".equals(processedRequest.getCommand())) {
          constructPostRedirectReply(appSrcUrl);
        } else {
          constructRedirectReply(appSrcUrl, false);
        }

        try {
          String origin = processedRequest.getHeaderField("Origin");

          if((origin != null) && (!origin.isEmpty())) {
            resultReply.setHeaderField("Access-Control-Allow-Origin", origin);
            resultReply.setHeaderField("Access-Control-Allow-Credentials", "true");
          }
        } catch(Throwable e) {}
        return true;
      }
    } catch(NumberFormatException nfe) { //FYI nfe extends IllegalArgumentException which in turns extends RuntimeException
      return false;
    } catch(IndexOutOfBoundsException e) {
      return false;
    }

    return false;
  }

  /**
   * Rebuilds access for an expired navigation session from the application, group and source codes found in its ID.
   * <ul>
   *  <li>An error page is shown when the request matches the configured expiry error patterns or headers.</li>
   *  <li>For the main source, an existing navigation session of the same source is reused if possible; otherwise the
   *      client is redirected to the source logon of the application.</li>
   *  <li>For a link out source, a shortcut to an existing navigation session is tried first.</li>
   *  <li>If the ID cannot be decoded, the reply is built by constructNonAppResponse.</li>
   * </ul>
   * @param onExpiry the action to be performed OnExpiry
   * @param navigationSessionOptions navigation session options
   */
  private void constructAppSrcReply(OnExpiry onExpiry, NavigationSessionOptions navigationSessionOptions) {
    // Only IDs of length 8, 9 or 11 are decoded. Other lengths, an unknown application or an
    // unknown source end in constructNonAppResponse at the bottom.
    String navigationSessionID = (String)(processedRequest.getAttribute("MNM_SESSION_KEYWORD"));

    if(navigationSessionID != null) {
      if((navigationSessionID.length() == 9) || (navigationSessionID.length() == 11) || (navigationSessionID.length() == 8)) {
        try {
          String mnmAddress = (String) processedRequest.getAttribute("NavigationManagerAddress");
          if(mnmAddress == null) {
            constructNonAppResponse(navigationSessionID, onExpiry);
            return;
          }

          String proto         = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
          String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
          int k                = (navigationSessionID.length() == 11) ? 1 : 0;
          // k shifts the fields for 11-character IDs. For a 9-character ID, characters 0–1 are the
          // application, 2 the group and 3–4 the source. For 11 characters they are 0–2, 3 and
          // 4–6, and for 8 characters 0–1 and 2–3, with no group.
          String appCode       = navigationSessionID.substring(0, 2 + k);
          String srcCode       = "";
          String grpCode       = "";
          String grpParameter  = "";

          if(navigationSessionID.length() == 8) {
            srcCode = navigationSessionID.substring(2, 4);
          } else {
            grpCode = navigationSessionID.substring(2 + k, 3 + k);
            srcCode = navigationSessionID.substring(3 + k, 5 + k + k);
          }

          int appCodeInt = Integer.valueOf(appCode, 36); //FYI MNM NS codes are stored in base 36 (10 digits + 26 letters)

          // For example, a source code "1Z" decodes to 1 × 36 + 35 = 71.
          int srcCodeInt = Integer.valueOf(srcCode, 36);
          int grpCodeInt = -1;

          // A group code exists only for 9- and 11-character IDs. It is sent in decimal, so a
          // group code "B" becomes "groupID=11&".
          if(grpCode != "") {
            grpCodeInt = Integer.valueOf(grpCode, 36);
            grpParameter = "groupID=" + grpCodeInt + "&";
          }
          long lastUpdate    = -1;
          WebContextApplication wca = ApplicationsRefresher.getInstance().getContextApplicationByCode(appCodeInt);
          if(wca != null) {
            SourceData srcData = ApplicationsRefresher.getSourceInAppByCode(wca, srcCodeInt);
            if((srcData != null) && (srcData.getIdentifier() != null)) {
              String appSrcUrl                 = null;
              WebModuleApplication.MinConfig cfg =  null;
              Queue<AbstractMap.SimpleEntry<String,String>> patterns = null;
              WebModule webModule = null;
              String theApp = null;
              boolean enforceHTTPS = false;
              boolean httpSchemeful = false;

              try {
                // Only the first web module supplies the source's minimal configuration, the
                // rewriting patterns, the last-update time and the HTTPS settings. If reading them
                // throws, theApp is reset to null and the URL is later built from the application
                // identifier.
                Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();

                for(Iterator iterator = wmc.iterator(); iterator.hasNext(); ) {
                  webModule = (WebModule)iterator.next();
                  theApp = webModule.getRootPath();

                  if(webModule instanceof WebModuleApplication) {
                     cfg      = (WebModuleApplication.MinConfig) ((WebModuleApplication)webModule).getMinSrcCfg().get(srcData.getIdentifier());
                     patterns = ((WebModuleApplication)webModule).getRewritingPatterns();
                     lastUpdate = ((WebModuleApplication) webModule).getLastUpdate();
                     enforceHTTPS = ((WebModuleApplication) webModule).isEnforceHTTPS();
                     httpSchemeful = ((WebModuleApplication) webModule).isHttpSchemeful();
                  }
                  break;
                }
              } catch(Throwable t) {
                theApp = null;
              }

              try {
                Map<String,String> expiryErrorPatterns = navigationSessionOptions.getExpiryErrorPatterns();
                Map<String,Pattern> expiryErrorHeaders = navigationSessionOptions.getExpiryErrorHeaders();
                String messageKey = "NAVIGATION_SESSION_EXPIRED";
                String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);

                // The source's own expiry rules replace the global ones when it defines either
                // patterns or headers. A non-blank source message switches to the source-specific
                // message key.
                if((cfg != null) && ((cfg.expiryErrorPatterns != null) || (cfg.expiryErrorHeaders != null))) {
                  expiryErrorPatterns = cfg.expiryErrorPatterns;
                  expiryErrorHeaders  = cfg.expiryErrorHeaders;

                  if((cfg.expiryErrorMessage != null) && (!cfg.expiryErrorMessage.trim().isEmpty())) {
                    messageKey = "NAVIGATION_SESSION_EXPIRED_SOURCE";
                    defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID, cfg.expiryErrorMessage);
                  }
                }

                // The entry for the request method is tried first, and the entry under the empty
                // key is the fallback. A match on the native URL shows the expiry error page
                // instead of a logon redirect.
                if((expiryErrorPatterns != null) && (!expiryErrorPatterns.isEmpty())) {
                  String method = processedRequest.getCommand().toUpperCase(Locale.ROOT);
                  String eePatterns = expiryErrorPatterns.get(method);

                  if((eePatterns == null) || (eePatterns.trim().isEmpty())) {
                    eePatterns = expiryErrorPatterns.get("");
                  }

                  if((eePatterns != null) && (MuseProxyUtils.matchRewritingPatterns(nativeSiteURL, eePatterns, false, null))) {
                    WebContext parentWebContext = this.webModule.getParentWebContext();
                    File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
                    constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
                    return;
                  }
                }

                // The first configured header whose value contains a match of its pattern (find,
                // not a full match) shows the expiry error page. Absent or empty headers are
                // skipped.
                if((expiryErrorHeaders != null) && (!expiryErrorHeaders.isEmpty())) {
                  for(Map.Entry<String,Pattern> entry : expiryErrorHeaders.entrySet()) {
                    String hdrName = entry.getKey();
                    Pattern hdrPtrn = entry.getValue();
                    String hdrValue = processedRequest.getHeaderField(hdrName);

                    if((hdrValue != null) && (!hdrValue.isEmpty())) {
                      Matcher m = hdrPtrn.matcher(hdrValue);

                      if(m.find()) {
                        WebContext parentWebContext = this.webModule.getParentWebContext();
                        File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
                        constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
                        return;
                      }
                    }
                  }
                }
              } catch(Exception e) {
                // Failures while checking expiry rules are logged, and the method goes on to the
                // logon handling.
                MuseProxy.log(1, this, "Unexpected exception when checking EXPIRY_ERROR patterns/headers: " + MuseProxyUtils.getStackTrace(e));
              }// catch(Exception e)

              //Decide whether the native URL belongs to the main source or is a link out
              boolean forMainSource = true;
              boolean excluded = false;

              // A link-out source counts as the main source when the native URL's host equals the
              // source URL's host, ignoring case, or when the source's own rewriting patterns
              // accept the URL. A match of -1 records that an exclude pattern matched. A malformed
              // native URL throws here and ends in constructNonAppResponse.
              if((cfg != null) && (cfg.linkout)) {
                forMainSource = false;

                if(cfg.url != null) {
                  URL nsu = new URL(nativeSiteURL);
                  if(cfg.url.getHost().equalsIgnoreCase(nsu.getHost())) {
                    forMainSource = true;
                  }
                } //if(cfg.url != null)

                if((!forMainSource) && (patterns != null)) {
                  for(AbstractMap.SimpleEntry<String,String> se : patterns) {
                    if(srcData.getIdentifier().equals(se.getKey())) {
                      AtomicInteger match = new AtomicInteger(-127);

                      if((se.getValue() != null) && (MuseProxyUtils.matchRewritingPatterns(nativeSiteURL, se.getValue(), false, null, match))) {
                        forMainSource = true;
                      }

                      // -1: the URL is matched by an exclude pattern
                      excluded = match.intValue() == -1;
                      break;
                    }
                  }
                } //if((!forMainSource) && (patterns != null))
              } //if((cfg != null) && (cfg.linkout))

              String srcIDStr = "";

              // For the main source, an existing session of the same source is reused when its ID
              // starts with the application code, it was created after the module's last update,
              // and it has no pending request data. Finding none, or any exception, sets newSess.
              // When the client has no sessions map, neither happens and no source ID is added.
              if(forMainSource) {
                boolean newSess = false;
                try {
                  ClientSession  clientSession = processedRequest.getSession();
                  String         linkOutNavSessID = null;
                  NavigationSession linkOutNavSess = null;
                  Map<String, NavigationSession> ns = clientSession.getNavigationSessions();

                  if(ns != null) {
                    synchronized(ns) {
                      for(NavigationSession value: ns.values()) {
                        linkOutNavSess    = value;
                        String tmpSourceID  = (String)linkOutNavSess.getProperty("SOURCE_ID", false);

                        if(srcData.getIdentifier().equals(tmpSourceID)) {
                          String tmpSesID = linkOutNavSess.getSessionID(false);
                          boolean safe = false;

                          if(tmpSesID != null) {
                            safe = tmpSesID.startsWith(appCode);
                          }

                          if(safe && (lastUpdate < linkOutNavSess.getCreationTime()) && (linkOutNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null)) {
                            linkOutNavSessID = linkOutNavSess.getSessionID(true);
                            break;
                          }
                        }
                      }
                    }

                    if((linkOutNavSessID != null) && (linkOutNavSess != null)) {
                      String type3 = (String)linkOutNavSess.getProperty("Type3", true);

                      String mnmHP = (String) processedRequest.getAttribute("NavigationManagerAddress");

                      if(mnmHP != null) {
                        HashMap markers = new HashMap();
                        markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), linkOutNavSessID);
                        String proxyID = (String)processedRequest.getAttribute("ID_KEYWORD");
                        String contentType = (String)processedRequest.getAttribute("MUSE_CONTENT_TYPE_KEYWORD");

                        if(proxyID != null) {
                          markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                        }

                        if(contentType != null) {
                          markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), contentType);
                        }

                        if(Boolean.valueOf(type3)) {
                          appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl3(nativeSiteURL, markers, mnmHP, proto, (String)linkOutNavSess.getProperty("IF_HTTP", false), (String)linkOutNavSess.getProperty("IF_HTTPS", false), linkOutNavSess.getProperty("MC", true));
                        } else {
                          appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl(nativeSiteURL, markers, mnmHP, proto, (String)linkOutNavSess.getProperty("IF_HTTP", false), (String)linkOutNavSess.getProperty("IF_HTTPS", true));
                        }
                      } //if(mnmHP != null)
                    } else { //if((linkOutNavSessID != null) && (linkOutNavSess != null))
                      newSess = true;
                    } //else if((linkOutNavSessID != null) && (linkOutNavSess != null))
                  } //if(ns != null)
                } catch(Exception ex) { //try
                  newSess = true;
                } //catch(Exception ex)

                // A new session adds the encoded source ID and expiredLink=true to the logon URL.
                // An encoding failure uses the raw identifier.
                if(newSess) {
                  try {
                   srcIDStr = "&sourceID=" + URLEncoder.encode(srcData.getIdentifier(), "UTF-8") + "&expiredLink=true";
                  } catch(UnsupportedEncodingException ex) {
                   srcIDStr = "&expiredLink=true&sourceID=" + srcData.getIdentifier();
                  }
                }
              } else { //if(forMainSource)
                // An excluded link-out URL goes back to the native site unless excluded links may
                // be linked out. Otherwise only an existing session of the linked source is
                // reused.
                if(excluded && ((navigationSessionOptions == null) || (!navigationSessionOptions.isLoExclude()))) {
                  constructRedirectReply();
                  return;
                }
                // The web module's root path is preferred, and the application identifier is used
                // when no module was found.
                boolean success = constructShortcutReply(true, wca.getIdentifier(), srcData.getIdentifier(), (theApp == null) ? wca.getIdentifier() : theApp, (grpCodeInt == -1) ? null : ("" + grpCodeInt));

                if(success) {
                  return;
                }
              } //else if(forMainSource)

              if(appSrcUrl == null) {
                // The https upgrade uses the same rule as for link outs. applyLoopPrevention may
                // end the method with the expired page instead of redirecting from http to https.
                if((enforceHTTPS || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")) &&
                   Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))) && "http".equals(proto)) {
                     if(applyLoopPrevention(navigationSessionID, httpSchemeful)) {
                       return;
                     }

                     proto = "https";

                     if(mnmAddress != null) {
                       mnmAddress = MuseProxyServerUtils.adjustPort(mnmAddress, "https");
                     }
                }

                // Without a root path, the application identifier itself, URL-encoded, forms the
                // path. Both forms add expiredLinkOut=true and pass the native URL as "qurl", or
                // unencoded as "url" if encoding fails.
                if(theApp == null) {
                  try {
                   appSrcUrl = proto + "://" + mnmAddress + "/" + URLEncoder.encode(wca.getIdentifier(), "UTF-8") + "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8");
                  } catch(UnsupportedEncodingException ex) {
                   appSrcUrl = proto + "://" + mnmAddress + "/" + wca.getIdentifier() + "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&url=" + nativeSiteURL;
                  }
                } else {
                  try {
                   appSrcUrl = proto + "://" + mnmAddress + theApp + "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8");
                  } catch(UnsupportedEncodingException ex) {
                   appSrcUrl = proto + "://" + mnmAddress + theApp + "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&url=" + nativeSiteURL;
                  }
                }
              } //if(appSrcUrl == null)

              if("POST".equals(processedRequest.getCommand())) {
                constructPostRedirectReply(appSrcUrl);
              } else {
                constructRedirectReply(appSrcUrl, false);
              }
              return;
            } //if((srcData != null) && (srcData.getIdentifier() != null))
          } //if(wca != null)
        } catch(NumberFormatException nfe) { //FYI nfe extends IllegalArgumentException which in turns extends RuntimeException
          // A code that is not valid base 36 is handled like an ID that cannot be decoded. An
          // index failure instead reports that the session cannot be reconstructed.
          constructNonAppResponse(navigationSessionID, onExpiry);
          return;
        } catch(IndexOutOfBoundsException e) {
            WebContext parentWebContext = this.webModule.getParentWebContext();
            File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
            String messageKey = "NAVIGATION_SESSION_EXPIRED_CANNOT_RECONSTRUCT";
            String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
            constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
          return;
        } catch(Exception e) {
          constructNonAppResponse(navigationSessionID, onExpiry);
          return;
        }
      } //if((navigationSessionID.length() == 9) || (navigationSessionID.length() == 11) || (navigationSessionID.length() == 8))
    } //if(navigationSessionID != null)
    else {
     // Without an ID, the missing-ID page is shown, with an empty navigation session ID parameter.
     WebContext parentWebContext = this.webModule.getParentWebContext();
     File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET);
     String messageKey = "MISSING_NAVIGATION_SESSION";
     String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
     constructRedirectErrorReply("", defaultMessage, messageKey, stylesheetFile);
     return;
    }


    // Reached when the ID has another length, or when the application or its source could not be
    // found from the decoded codes.
    constructNonAppResponse(navigationSessionID, onExpiry);
  }

  private void constructNonAppResponse(String navigationSessionID, OnExpiry onExpiry) {
    //For T1 sessions on anonymous requests, redirect to the native URL when it matches the rewriting pattern
    try {
      // Anonymous redirect: a 7-character ID on a request with a new client session and no Cookie
      // header goes straight to the native URL. This happens only when the session's rewriting
      // pattern accepts that URL.
      if(OnExpiry.LOGON_REDIRECT_ACTIVE_ANONYMOUS.equals(onExpiry) &&
          (navigationSessionID.length() == 7) && Boolean.valueOf((String)processedRequest.getAttribute("NewClientSessionCreated")) &&
          (processedRequest.getHeaderField("Cookie") == null)) {
        NavigationSession ns = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID, true);
        if(ns != null) {
          String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
          String rewritingPattern = (String)ns.getProperty("REWRITING_PATTERN", true);

          if((rewritingPattern != null) && (nativeSiteURL != null) && (nativeSiteURL.length() > 0)&& MuseProxyServerUtils.matchRewritingPatterns(processedRequest, nativeSiteURL, rewritingPattern)) {
            constructRedirectReply(nativeSiteURL, true);
            return;
          }
        } //if(ns != null)
      } //if...
      // Only LOGON_REDIRECT with an ID of 7 to 12 characters redirects to the native site. The
      // other LOGON values, REDIRECT, and LOGON_REDIRECT with another length get the expired page.
      // Any other value returns without building a reply.
      switch(onExpiry) {
      case LOGON_REDIRECT:
        if((navigationSessionID.length() >= 7) && (navigationSessionID.length() <= 12)) {
          constructRedirectReply();
          return;
        }        
      break;
  
      case LOGON_REDIRECT_ACTIVE_ANONYMOUS:
      case LOGON:
      case REDIRECT:
        break;
  
      default:
        return;
      }
  
      WebContext parentWebContext = this.webModule.getParentWebContext();
      File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
      String messageKey = "NAVIGATION_SESSION_EXPIRED";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
    } catch(Throwable t) {
      WebContext parentWebContext = this.webModule.getParentWebContext();
      File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
      String messageKey = "NAVIGATION_SESSION_EXPIRED";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, navigationSessionID);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
    }
  }

  /**
   * The target becomes both the request URL and its "Location" attribute before the web module
   * builds the redirect. A null target keeps the current URL.
   */
  private void constructRedirectReply(String redirectURL, boolean removeCookieID) {
    if(redirectURL != null) {
      processedRequest.setURL(redirectURL);
      processedRequest.setAttribute("Location", redirectURL);
    } //if(redirectURL != null)

    if(removeCookieID) {
      CookieConfigProcessor.unsetCookieIDIgnoreConfig(processedRequest);
    }

    resultReply = this.webModule.constructRedirectReply(processedRequest);
  }

  /**
   * Same preparation as constructRedirectReply, but the module builds its POST redirect reply, and
   * the cookie ID is left in place.
   */
  private void constructPostRedirectReply(String redirectURL) {
    if(redirectURL != null) {
      processedRequest.setURL(redirectURL);
      processedRequest.setAttribute("Location", redirectURL);
    } //if(redirectURL != null)

    resultReply = this.webModule.constructPostRedirectReply(processedRequest);
  }

  /**
   * Builds an HTTP 400 error reply showing the given message with the given stylesheet (ProxyError.xsl when none is given).
   */
  private void constructRedirectErrorReply(String navigationSessionId, String defaultMessage, String messageKey, File stylesheetFile) {
    // The request URL is reset to the native site and the cookie ID is removed. The error reply is
    // tagged with the parent handler's ID and offers the native URL as its redirect target.
    String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

    if(nativeSiteURL != null) {
      processedRequest.setURL(nativeSiteURL);
    } //if(nativeSiteURL != null)

    CookieConfigProcessor.unsetCookieIDIgnoreConfig(processedRequest);

    if(stylesheetFile == null) {
      WebContext parentWebContext = this.webModule.getParentWebContext();
      stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), "ProxyError.xsl");
    }
    HttpError newHttpError = new HttpError(this.webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId(), 400, defaultMessage, messageKey, stylesheetFile.getAbsolutePath());
    newHttpError.setErrorRedirectURL(nativeSiteURL);
    // The navigation session ID is passed to the stylesheet as a custom parameter, empty when
    // there is none.
    newHttpError.addCustomParameter("NAVIGATION_SESSION_ID", navigationSessionId);
    newHttpError.initHttpErrorReply();
    resultReply = newHttpError.getReplyWithContent();
  }

  /**
   * Will generate a navigation session ID not used in the parent clientSession, trying a limited number of times
   */
  private String generateNavigationSessionID(Request request) {
    // At most 10 candidates are checked against the client session. The first unused one is
    // returned, and null comes back when all 10 collide or there is no client session.
    ClientSession clientSession = request.getSession();
    if(clientSession != null) {
      String navSessID = clientSession.generateNavigationSessionID();

      for(int i = 0; i < 10; i++) {
        if(clientSession.getNavigationSession(navSessID, false) == null) {
          return navSessID;
        } else {
          navSessID = clientSession.generateNavigationSessionID();
        }
      }
    }

    return null;
  }

  /**
   * Outcome recorded by processRequest, SUCCESS until a check fails.
   */
  public NavigationSessionProcessingResult getResult() {
    return navigationSessionProcessingResult;
  }

  /**
   * The reply built by processResult. It may be null when processResult returned false.
   */
  public Reply getReply() {
    return resultReply;
  }

  /**
   * Prevents an HTTP to HTTPS redirect: when the system runs securely or HTTP Schemeful mode is not set in the Web Application,
   * the session expired page is constructed instead.
   * @param navigationSessionID used if the session expired error reply needs be constructed
   * @param httpSchemeful is HTTP Schemeful mode set in Web Application
   * @return true if Session expired page should be displayed, otherwise false
   */
  public boolean applyLoopPrevention(String navigationSessionID, boolean httpSchemeful) {
    // Returns true and builds the HTTP_EXPIRED_SAMESITE_SECURE error page when the primary cookie
    // configuration is secure or the application is not HTTP Schemeful. The caller then stops
    // instead of redirecting to https.
    PrimaryCookieConfig pcc = PrimaryCookieConfig.getInstance();

    if(((pcc != null) && (pcc.isSecure())) || (!httpSchemeful)) {
      WebContext parentWebContext = this.webModule.getParentWebContext();
      File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
      String messageKey = "HTTP_EXPIRED_SAMESITE_SECURE";
      String defaultMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
      constructRedirectErrorReply(navigationSessionID, defaultMessage, messageKey, stylesheetFile);
      return true;
    } else {
      return false;
    }
  }

  public static void main(String[] args) {
    String hdrRegex = "^text/css|^image/";
    Pattern hdrPtrn = Pattern.compile(hdrRegex);
    String hdrValue = "image/png; image/jpg; image/gif; */*";
    System.out.println(hdrValue.matches(hdrRegex));
    Matcher m = hdrPtrn.matcher(hdrValue);
    System.out.println(m.find());
    String str = null;
    System.out.println("str:" + str);

    try {
      URL url = new URL("http://:99");
    } catch(MalformedURLException e) {
      e.printStackTrace();
    }

  }
}
