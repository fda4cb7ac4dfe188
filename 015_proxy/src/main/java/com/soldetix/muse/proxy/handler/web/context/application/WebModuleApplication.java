/*
 * Answers each request addressed to one application web module. process runs a cascade of checks
 * and actions in which each step acts only while no earlier step has produced the reply, and that
 * reply is finally handed to the parent handler. verifyAuthentication tries the session's cached
 * authentication, then an authentication relation, then authenticateRequest, which builds the
 * configured manager by reflection and records the group in the client session. Per-request state
 * lives in instance fields that process sets and its helpers read. Volatile tables map URLs to
 * source identifiers and are rebuilt from the sources configuration when an MD5 over file
 * timestamps changes.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.AuthorizationScheme;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesIOException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesLOException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesNFException;
import com.soldetix.muse.proxy.application.sources.exceptions.Error4User;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult;
import com.soldetix.muse.proxy.authentication.manager.RequestAuthenticationManager;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebContextSesssionProperties;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleAuthenticationRelation;
import com.soldetix.muse.proxy.handler.web.context.WebModuleAuthenticationRelations;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionGetResource;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionLogin;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionLogout;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionReturn;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionSource;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionSources;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionType1;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.parameters.AppHttpRequestParametersParser;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;
import com.soldetix.muse.proxy.util.limits.SuspendedUsersManager;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.map.LRUMap;

/**
 * This class defines the entry point for the Application Context of a Web Context's Web Module.
 * It dispatches the request according to its "action" parameter (sources, source, t1source,
 * return, logout, getResource), serves public and authenticated resources and handles the
 * authentication of the requests.
 */
public class WebModuleApplication extends WebModule implements WebModuleApplicationMBean {

    public final static String CLASS_NAME = "WebModuleApplication";

    /**
     * Key of the authentication property holding the authentications of the application.
     * The value is an instance of <code>ApplicationAuthentications</code> class.
     */
    public static final String APPLICATION_AUTHENTICATIONS = "APPLICATION_AUTHENTICATIONS";

    /**
     * Also written into the query that parseParameters rebuilds for a type 1 URL carrying a group
     * marker, so ordinary and type 1 requests both reach process with the group in this parameter.
     */
    public static final String AUTHENTICATION_GROUP_ID_PARAMETER = "groupID";

    /**
     * Starting value of authenticationTimeoutAlertWindowDuration; the MBean setter compares
     * against the current value and logs changes.
     */
    public static final long DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION = 60000L;

    /**
     * Starting value of authenticationTimeoutAlertWindowType; the string MBean setter accepts only
     * exact enum constant names.
     */
    public static final AuthenticationTimeoutAlertWindowType DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE = AuthenticationTimeoutAlertWindowType.BOTH;

    /**
     * Changed through either setter. Only setAuthenticationTimeoutAlertWindowDuration skips equal
     * values and logs the change, and it stays silent when the previous value was -1.
     */
    private long authenticationTimeoutAlertWindowDuration = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION;

    private AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE;

    /**
     * The <code> RequestAuthenticationManager</code> class name.
     */
    private String requestAuthenticationManagerClassName = null;

    /**
     * The <code> RequestAuthenticationManager</code> instance.
     */
    private RequestAuthenticationManager requestAuthenticationManager = null;

    /**
     * The <code> RequestSourceManager</code> class name.
     */
    private String requestSourceManagerClassName = null;

    /**
     * The <code>DataModulesHandlerElementData</code> hold the data model
     * for modules needed in Application Context.
     */
    private DataModulesHandlerElementData dataModulesHandlerElementData = null;

    /**
     * The <code>RequestParameters</code> instance.
     */
    RequestParameters requestParameters = null;

    /**
     * The <code>authenticationGroupIdentifier</code> instance.
     */
    private String authenticationGroupIdentifier = null;

    /**
     * The code computed from the application code and the most recently accessed authentication group.
     */
    private String appGrpCode = null;

    /**
     * The <code>locale</code> instance.
     */
    private Locale locale = null;
    /**
     * True while the locale was not chosen by the client. The constructor sets it true, and so
     * does authenticateRequest when no locale is set; a locale parameter sets it false.
     * verifyAuthentication replaces the locale with the one saved in the client session only while
     * this is still true.
     */
    private boolean defaultLocale = false;

    /**
     * The application <code>indexPageRelativePath</code>. When set, this page is served
     * when the application root is requested without an action.
     */
    private String indexPageRelativePath = "";

    /**
     * The parameter to indicate that authentication window existing in user session will NOT be extended.
     */
    public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

    /**
     * Web Context Identifier, applicationID
     */
    private String webContextIdentifier = "";

    /**
     * The interface options configuration file instance.
     */
    private String interfaceOptionsConfigurationFile = null;

    /**
     * The Model Mbean instance used for registration.
     */
    private String mBeanRegistrationName = null;

    /**
     * The application logout page relative path.
     */
    private String logoutPageRelativePath = "";

    /**
     * The application proxy host.
     */
    private String proxyHost = null;

    /**
     * The application proxy port.
     */
    private int proxyPort = -1;

    /**
     * Indicates if plain HTTP requests are redirected to HTTPS.
     */
    private boolean enforceHTTPS = false;

    /**
     * Indicates if the HTTP (not HTTPS) rewritten links of this application are schemeful: loop
     * prevention then applies to them too.
     */
    private boolean httpSchemeful = false;

    /** EXPIRED_LINK_STOP of the module parameters, with the status of its page. */
    private boolean expiredLinkStop = false;
    /**
     * Status for the expired link stop page; it stays 200 unless setExpiredLinkStopStatus is
     * called.
     */
    private int expiredLinkStopStatus = 200;

    /** SESSION_MAX_AGE of the module parameters, in seconds; 0 when not set. */
    private long sessionMaxAge = 0;

    /**
     * The application proxy user name.
     */
    private String proxyAuthorizationUserName = null;

    /**
     * The application proxy user password.
     */
    private String proxyAuthorizationUserPassword = null;

    /**
     * The application proxy authorization scheme.
     */
    private String proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();

    /**
     * The application proxy PAC.
     */
    private String proxyPac = null;

    /**
     * Indicates if Client Session used in handling web request will be deleted if the user logouts from application.
     */
    private boolean deleteClientSessionOnLogout = false;

    /**
     * <host URL, source.id> pairs, built from the sources configuration
     */
    private volatile ConcurrentHashMap<String, String> shortcutSources = null;

    /**
     * The signature of the source id's shortcut sources
     */
    private volatile byte[] srcHash = null;

    /**
     * <source.id, rewriting patterns> pairs
     */
    private volatile Queue<AbstractMap.SimpleEntry<String, String>> rewritingPatterns = null;

    /**
     * <processed URL, source.id> pairs, built at runtime
     */
    private volatile Map<String, String> shortcutByPattern = null;

    /**
     * The IP redirects read from the sources configuration
     */
    private volatile List<Pair<String, List<IPRule>>> ipRedirects = null;

    /**
     * A semaphor for the shortcut sources refresh thread
     */
    private Semaphore semaphore = null;

    /**
     * local data for source optimizations in matching the URLs within applications
     */
    private volatile ConcurrentHashMap<String, MinConfig> minSrcCfg = null;
    /**
     * Built by updateShortcutSources from the host mappings of all sources: hostReplace maps each
     * replace value to its find value, and hostFind holds the reverse. When two sources map the
     * same replace value, the one earlier in the sources list keeps it. getShortcutSourceIDTryUR
     * passes hostReplace to postMapHostGlobal when it unrewrites a type 3 URL.
     */
    private volatile ConcurrentHashMap<String, String> hostReplace = null;
    private volatile ConcurrentHashMap<String, String> hostFind = null;

    /**
     * Milliseconds since the epoch of construction or of the last completed updateShortcutSources.
     * The early returns in that method leave it unchanged.
     */
    private volatile long lastUpdate = 0;

    /**
     * Template path that the sources action gets when the request only computes SAML properties or
     * a JSON profile, so no real listing template is parsed.
     */
    public static final String EMPTY_TMPL = "/empty.html";

    public WebModuleApplication (WebContext parentContext) {

        super(parentContext);

        setWebModuleLoaderXml(new WebModuleApplicationLoaderXml(this));

        if ( parentContext != null) {
            this.webContextIdentifier = parentContext.getIdentifier();
        }

        // Has a single permit. refreshShortcutSources uses tryAcquire, so a second caller during a
        // refresh returns at once instead of rebuilding the tables twice.
        semaphore = new Semaphore(1);
        lastUpdate = System.currentTimeMillis();
        // The module starts with the configuration's locale and marks it as default, so a
        // client-chosen or session locale can replace it later.
        locale = parentWebContext.getConfiguration().getLocale();
        defaultLocale = true;
    }

    /**
     * @see com.soldetix.muse.proxy.handler.web.context.WebModule#process()
     */
    @Override
    protected void process() throws Exception {

        // Becomes true only when the request names no action and none of url, qurl, sourceID or
        // _rwpReturnState. It gates the index page and lets constructReply tell a bare root
        // request from an explicit sources action.
        boolean actionWasNull = false;

        boolean extendAuthentication;

        // Any Throwable escaping the steps below becomes a 500 reply in the final catch. Steps
        // that return early hand over their own reply first.
        try {

            // reply is an instance field, and every later step tests it for null to know whether
            // an earlier step already answered, so it must start empty.
            reply = null;

            // Example: with PORT_ENABLED false and SSL_PORT_ENABLED true in the options, a plain
            // HTTP request gets the HTTPS redirect even when enforceHTTPS is false. A recursive
            // request, or one carrying APPLICATION_ROOT_PARAMETER, never does. An exception while
            // evaluating the condition is ignored, and the request is then handled normally over
            // HTTP.
            try {
                /**
                 * A plain HTTP request is redirected to the secure URL when the 'enforceHTTPS' property
                 * from application definition is true, or when only the SSL port is enabled.
                 * Recursive requests and type 1 URLs are not redirected.
                 */
                if (("http").equals(MuseProxyServerUtils.getProtocolForRequest(handledRequest)) == true &&
                        (isEnforceHTTPS() || (Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")).booleanValue() == false &&
                                Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")).booleanValue())) &&
                        Boolean.valueOf((String) handledRequest.getAttribute("recursive")) == false &&
                        //used to detect recursivity in the rwp subsystem
                        (String)handledRequest.getAttribute("APPLICATION_ROOT_PARAMETER") == null) {
                    //used to allow following application type 1 links without filtering

                    CookieConfigProcessor.unsetCookieIDIfPresent(handledRequest);

                    // The redirect is sent before parameters are parsed or authentication is
                    // checked, so the plain HTTP request never reaches the application logic.
                    reply = this.constructHttpsRedirectReply();

                    this.getParentHandler().setReply(this.reply);
                    markReplyForSending(this.reply);

                    return;
                }
            } catch (Throwable t) {
                // a failure here continues with the normal processing of the request
            }

            // decode the relative path
            this.decodeRelativePath();

            String entryPoint = handledRequest.getURL();
            if (entryPoint != null) {
                String host = handledRequest.getHeaderField("Host");
                if (host != null) {
                    entryPoint = MuseProxyServerUtils.getProtocolForRequest(handledRequest) + "://" + host + entryPoint;
                }
                handledRequest.setAttribute("EntryPoint",entryPoint);
            }

            // get parameters of request - handle type1 URL if available, must be done first in case it sets URI
            this.requestParameters = this.parseParameters();

            //The locale given by the "locale" parameter; it could be overwritten later
            //by the session locale of the authentication group if the locale is still the default one

            String localeStr = (String)requestParameters.getParameterFirstValue("locale");
            // The application identifier becomes the locale variant. When splitLocale returns
            // language fr and country CA in application app1, the locale is fr_CA with variant
            // app1. An empty language keeps the configured locale and its default flag. A valid
            // one is marked non-default, which stops verifyAuthentication from replacing it with
            // the session locale.
            if (localeStr!=null) {
                String variant = webContextIdentifier;
                if (variant == null)
                    variant="";
                String[] langCtry = Options.splitLocale(localeStr);
                if(!langCtry[0].isEmpty()) {
                    this.setLocale(new Locale(langCtry[0],langCtry[1],variant));
                    this.setDefaultLocale(false);
                }
            }

            // Recursive requests skip the expiry check and go on as if the application were
            // current.
            if(Boolean.valueOf((String)handledRequest.getAttribute("recursive")) == false) {

                //if the application context expired
                String expiry = this.parentWebContext.getExpiry();

                // isExpired treats a blank expiry as never expiring and an unparseable one as
                // expired; a year-month such as 2020-06 is read as 2020-06-01.
                if (isExpired(expiry)) {

                    String handlerID = "";
                    if (this.parentWebContext.getParentRequestHandler() != null && this.parentWebContext.getParentRequestHandler().getParentHandler() != null) {
                        handlerID = this.parentWebContext.getParentRequestHandler().getParentHandler().getId();
                    }
                    MuseProxy.log(2, this, "[connection.id=" + handlerID + "][application.id=" + this.parentWebContext.getIdentifier() + "] The application context is expired.");

                    // The defaults are a plain not-found page with status 404, and a failure
                    // reading the applications settings keeps them. With expiryError on, a
                    // localized EXPIRED_APPLICATION_CONTEXT message is returned with the
                    // configured status, falling back to a fixed English text when the bundle has
                    // none. Otherwise the reply is the same not-found page a missing resource
                    // would get.
                    boolean expiryError = false;
                    int expiryErrorStatus = 404;
                    try {
                        expiryError = ApplicationsRefresher.getInstance().getApplications().getApplicationsHandlerXml().isExpiryError();
                        expiryErrorStatus =  ApplicationsRefresher.getInstance().getApplications().getApplicationsHandlerXml().getExpiryErrorStatus();
                    } catch (Throwable t) {
                        expiryError = false;
                        expiryErrorStatus = 404;
                    }
                    if (expiryError) {
                        String messageKey = "EXPIRED_APPLICATION_CONTEXT";
                        String message = null;
                        message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                        if (message == null) {
                            message = "This application context has expired.";
                        }
                        reply = constructHttpErrorReplyUsingFreemarker(expiryErrorStatus, message, messageKey);
                    } else {
                        HashMap<String,String> cParam = new HashMap<String,String>();
                        cParam.put( "ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString( "ERROR_STYLESHEET_FILE"));
                        reply = constructNotFoundErrorReply(this.normalizeNotFoundPath(this.requestRelativePath), cParam);
                    }

                    this.getParentHandler().setReply(this.reply);
                    markReplyForSending(this.reply);

                    return;
                }
            }

            // get the handled action
            String action = (String) requestParameters.getParameterFirstValue("action");

            //treat the request as 'return' if it has query parameter that indicates an earlier pass trough RWP
            String rwpReturnState = (String) requestParameters.getParameterFirstValue("_rwpReturnState");
            // _rwpReturnState overrides any action given in the request. It is checked before the
            // defaults below, so they cannot replace it.
            if (rwpReturnState != null) {
                action = "return";
                requestParameters.setParameter("action", action, true);
            }

            //obtain an authentication group ID if any specified
            this.authenticationGroupIdentifier = (String) requestParameters.getParameterFirstValue(AUTHENTICATION_GROUP_ID_PARAMETER);

            if (action == null && (requestParameters.getParameterFirstValue("url") != null || requestParameters.getParameterFirstValue("qurl") != null || requestParameters.getParameterFirstValue("sourceID") != null)) {
                action = "source";
                requestParameters.setParameter("action", action, true);
            //for compatibility with standard interfaces - "applicationpath?" will spread the list of sources
            } else if (action == null) {
                action = "sources";
                requestParameters.setParameter("action", action, true);
                actionWasNull = true;
            }

            // the authentication window is extended unless the request specifies otherwise
            extendAuthentication = true;
            // shouldNotExtendAuthentication reads the raw request parameters. If it throws, the
            // failure is logged and the authentication window is still extended.
            try {
                if (this.shouldNotExtendAuthentication(this.handledRequest)) {
                    extendAuthentication = false;
                }
            } catch (Throwable th) {

                String connectionId = "";
                Handler handler = handledRequest.getHandler();
                if (handler != null) {
                    connectionId = handler.getId();
                }

                MuseProxy.log(1, this, "[connection.id=" + connectionId + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(th));
            }


            //"Application Index Page", i.e. the application index page is loaded externally
            if (indexPageRelativePath != null && indexPageRelativePath.trim().length()>0 && actionWasNull &&  (requestRelativePath==null || requestRelativePath.equals("/"))) {

                // The index page is built only when it is configured, the action was defaulted and
                // the path is the root. It is produced by the resource action before any
                // authentication check. A missing file or a failing action both give a not-found
                // reply for the index path. In every case reply is then set, so the file-set
                // lookup below is skipped and the reply is sent.
                File resourceFile = null;

                resourceFile = this.getResourceFile(this.getIndexPageRelativePath());

                MuseProxy.log(4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Application Index Page was requested. The file for Application Index Page is: \"" + resourceFile + "\".");

                boolean applicationIndexPageProcessed = false;
                ApplicationActionGetResource applicationActionGetResource;
                if (resourceFile != null) {
                    try {
                        applicationActionGetResource = new ApplicationActionGetResource(this,this.getIndexPageRelativePath(), resourceFile, this.authenticationGroupIdentifier);
                        applicationActionGetResource.run();
                        reply = applicationActionGetResource.getReply();
                        applicationIndexPageProcessed = true;
                    } catch (Exception e) {

                        MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Resource cannot be retrieved: " + e.getMessage());
                        MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
                        reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(indexPageRelativePath));
                        applicationIndexPageProcessed = true;
                    }
                }

                if(!applicationIndexPageProcessed) {
                    MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Resource cannot be retrieved: \"" + indexPageRelativePath + "\".");
                    reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(indexPageRelativePath));
                }
            }

            // get the handled resource file
            WebContextFileSetType fileSetType = null;
            // The resource lookup uses the relative path, which parseParameters may have replaced.
            // For a path with no file, fileSetType and preProcessing stay null and the request
            // goes on to the actions.
            File resourceFile = null;
            Boolean preProcessing = null;
            if (reply == null) {
                resourceFile = this.getResourceFile( this.requestRelativePath );
                if( resourceFile != null ) {
                    fileSetType = this.parentWebContext.getFileSetTypeForResource( this.requestRelativePath);
                    preProcessing = this.parentWebContext.isPreProcessingForResource( this.requestRelativePath);
                }
            }

            // try get resource file from public fileset, build reply if found
            if( reply == null && resourceFile != null && fileSetType != null) {
                // Public files need no authentication. With pre-processing, the resource action
                // renders them, and only exceptions whose class lives in a freemarker package
                // become a 500 FREEMARKER_PREPROCESSING_ERROR reply. Any other exception is
                // rethrown to the outer catch and becomes a 500 APPLICATION_EXCEPTION reply.
                if( WebContextFileSetType.PUBLIC.equals( fileSetType) ) {

                    if (preProcessing != null && preProcessing.booleanValue() == true) {
                        MuseProxy.log( 8, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Serving " + this.requestRelativePath + " by pre-processing with Freemarker.");

                        try {
                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, this.requestRelativePath, resourceFile, this.authenticationGroupIdentifier);
                            applicationActionGetResource.run();
                            reply = applicationActionGetResource.getReply();
                        } catch (Exception ex) {
                            if (ex.getClass().getPackage().getName().startsWith("freemarker.")) {
                                String messageKey = "FREEMARKER_PREPROCESSING_ERROR";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                this.reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                                MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(ex));
                            } else { //We don't wan't any other type of Exception
                                throw ex;
                            }
                        }
                    } else {
                        reply = this.constructTransparentReplyWFMError(resourceFile);
                    }
                } else if( WebContextFileSetType.PRIVATE.equals( fileSetType) ) {
                    // A private file that exists gets the same not-found reply as a missing one.
                    // Authenticated and authentication-flow files fall through with no reply and
                    // are handled after the checks below.
                    MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");
                    reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(this.requestRelativePath));
                }
            }

            // handled - got reply
            if( reply != null) {
                // Public and private files are answered here, before the availability and path
                // checks below, so they are served even when proxy applications are unavailable.
                this.getParentHandler().setReply( this.reply);
                markReplyForSending(this.reply);

                return;
            }

            // From here on only protected files and actions remain. When proxy applications are
            // not available, every such request gets a 503 with the localized
            // APPLICATION_NOT_SERVED_SN message, built from the HTML-escaped request URL and the
            // PRODUCT_NAME constant.
            boolean areApplicationsAvailable = MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();
            if (!areApplicationsAvailable) {
                // if proxy applications are not available, then this application is not served.
                MuseProxy.log(1, this, MuseProxySerial.getDisabledProxyApplicationsMessage() + " Returning a \"503 Service Unavailable\" response to Client.");
                Map<String, String> customParameters = this.getErrorStylesheetDefaultParameters();
                if(customParameters == null) {
                    customParameters = new HashMap<String, String>();
                }
                customParameters.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));
                String resourceNotFound = MuseProxyServerUtils.escapeHTML(handledRequest.getURL());
                String messageKey = "APPLICATION_NOT_SERVED_SN";
                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey, resourceNotFound, Constants.getProperty("PRODUCT_NAME"));
                this.reply = constructErrorReply(503, message, messageKey, customParameters);
                this.getParentHandler().setReply(this.reply);
                markReplyForSending(this.reply);
                return;
            }

            //first url must not be /appid/something, must be: /appid or /appid? or /appid/ or /appid/?, otherwise, return not found
            boolean foundResource = true;
            // A path with no valid file is accepted only for the root, written as rootPath or
            // rootPath with a trailing slash, or when the request carries parameters. For example,
            // /app/missing without a query is refused as not found, while
            // /app/missing?action=sources goes on. A query string makes the URL differ from
            // rootPath, so such requests pass only through the parameter test.
            File resource = this.constructResourceFile(requestRelativePath);

            if(!isValidResourceFile(resource)) {
                String requestURL = handledRequest.getURL();
                if(requestURL == null) {
                    requestURL = "";
                }
                //accept the url, if it is: /appid or /appid? or /appid/ or /appid/?
                if(!requestURL.equals(this.rootPath)
                   && !requestURL.equals(this.rootPath + "/")) {
                    Map<String, List<String>> parameters = handledRequest.getParameters(false);
                    if(parameters == null || parameters.size() == 0) {
                        foundResource = false;
                    }
                }
            }
            if(!foundResource) {
                this.reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());

                this.getParentHandler().setReply(this.reply);
                this.markReplyForSending(this.reply);
                return;
            }

            //process protected resources now
            if (reply == null && resourceFile != null && fileSetType != null) {

                // isResource true makes verifyAuthentication accept any authenticated group in the
                // session without matching the group identifier. A failure leaves reply null, so
                // the request goes on to the actions. There an authentication-flow path leads to
                // the login flow and other paths get not found.
                RequestHandlerAuthenticationResult resourceRequestHandlerAuthenticationResult = this.verifyAuthentication(true, extendAuthentication);


                if(   (( WebContextFileSetType.AUTHENTICATED.equals( fileSetType))
                       || ( WebContextFileSetType.AUTHENTICATION_FLOW.equals( fileSetType))
                         )
                      && RequestHandlerAuthenticationResult.SUCCESS == resourceRequestHandlerAuthenticationResult) {

                    try {
                        // validateClientSession runs only after successful authentication. When
                        // the serial's limit is reached, the file is not served and a 404 is sent
                        // at once.
                        this.validateClientSession();
                    } catch (MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this,  "[connection.id=" + this.getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                        this.reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                        this.getParentHandler().setReply(this.reply);
                        markReplyForSending(this.reply);
                        return;
                    }

                    // Same rendering and error handling as for public files above.
                    if (preProcessing != null && preProcessing.booleanValue() == true) {
                        MuseProxy.log( 8, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Serving " + this.requestRelativePath + " by pre-processing with Freemarker.");

                        try {
                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, this.requestRelativePath, resourceFile, this.authenticationGroupIdentifier);
                            applicationActionGetResource.run();
                            reply = applicationActionGetResource.getReply();
                        } catch (Exception ex) {
                            if (ex.getClass().getPackage().getName().startsWith("freemarker.")) {
                                String messageKey = "FREEMARKER_PREPROCESSING_ERROR";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                this.reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                                MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(ex));
                            } else { //We don't wan't any other type of Exception
                                throw ex;
                            }
                        }
                    } else {
                        reply = this.constructTransparentReplyWFMError(resourceFile);
                    }
                }
            }

            // clearSession removes this request's group from the session before the logout action
            // builds its page. A NotFoundReplyException becomes a not-found reply with the
            // exception's own message and key. Any other failure becomes a 500
            // LOGOUT_UNEXPECTED_EXCEPTION reply.
            if( reply == null && "logout".equals( action) ) {
                //Logout
                //the authentications associated with this applications -
                //will be removed from principal and the subject will look like it was
                //before login

                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Handle \"logout\" action.");

                //the authentication of the group is destroyed, so that the user
                //keeping the same cookie must log in again later
                this.clearSession();

                try {
                    ApplicationActionLogout applicationActionLogout = new ApplicationActionLogout(this, this.authenticationGroupIdentifier);
                    applicationActionLogout.run();
                    this.reply = applicationActionLogout.getReply();
                } catch (NotFoundReplyException nfre) {
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Authentication Form Page cannot be loaded: " + nfre.getErrorMessage());
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(nfre));
                    this.reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getDisplayMessage(), nfre.getErrorMessageKey());
                } catch (Throwable e) {
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Unexpected Exception while running \"logout\" action:  " + e.getMessage());
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                    String messageKey = "LOGOUT_UNEXPECTED_EXCEPTION";
                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey);
                    this.reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                }
            }

            // handleGetResource returns null when a protected resource fails authentication. The
            // request then continues into the general authentication below and, for the root path,
            // into the login flow.
            if(reply == null && "getResource".equals( action)) {
                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Handle \"getResource\" action.");
                reply = this.handleGetResource(extendAuthentication);
            }

            RequestHandlerAuthenticationResult requestHandlerAuthenticationResult = null;
            // The signature test comes before authentication, so a type 1 URL whose ErrorSig
            // attribute is true is refused with 403 even for a user who is already signed in.
            if(reply == null) {

                //a type 1 URL with an invalid signature is rejected
                if( this.handledRequest.getAttribute( "APPLICATION_ROOT_PARAMETER") != null && Boolean.valueOf((String)this.handledRequest.getAttribute("ErrorSig")).booleanValue()) {
                    MuseProxy.log( 2, this, "Invalid signature for Type1 URL. The URL after internal remapping is " + this.handledRequest.getURL());
                    String messageKey = "CANNOT_PROCEED_WITH_URL";
                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                    this.reply = this.constructHttpErrorReplyUsingFreemarker(403, message, messageKey);
                    this.getParentHandler().setReply(this.reply);
                    markReplyForSending(this.reply);
                    return;
                }
                // With isResource false, a cached authentication counts only for the requested or
                // selected group, unlike the file check above.
                requestHandlerAuthenticationResult = this.verifyAuthentication(false, extendAuthentication);
            }

            //handle the client requests for
            // adding/removing certain properties to/from the session
            this.sessionPropertiesUpdate();

            // sessionPropertiesUpdate above runs whether or not a reply already exists. It changes
            // the session only when saveInSession or deleteFromSession is present and this module
            // already has an authentication in the session.
            if(reply == null) {
                //user was previously authenticated
                if(requestHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS) {
                    try {
                        this.validateClientSession();
                    } catch (MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this,  "[connection.id=" + this.getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                        this.reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                        this.getParentHandler().setReply(this.reply);
                        markReplyForSending(this.reply);
                        return;
                    }

                    // t1source is set by parseParameters for a type 1 URL, and unrewriting t1url
                    // again yields the markers. With a non-empty host marker the action becomes
                    // source, and each prepend and append marker with a value is copied into a
                    // request attribute named after its constant; the prepend entry equal to the
                    // first-keyword marker is skipped. Without a host marker the action stays
                    // t1source, which constructReply treats as undefined and answers with not
                    // found.
                    if ("t1source".equals(action)) {

                        String t1url = (String) requestParameters.getParameterFirstValue("t1url");

                        // store them on request as attributes
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        String res = MuseProxyServerUtils.unrewriteURLFromType1(t1url, parameters, null);
                        String museHost = (String) parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

                        if(museHost != null && museHost.length()>0 ) {
                            action = "source";

                            for (int i =0 ; i < Constants.PREPEND_PARAMETERS.length; i++) {
                                if ((Constants.getProperty(Constants.PREPEND_PARAMETERS[i])).equals(Constants.getProperty("MUSE_FIRST_KEYWORD"))) {

                                } else {
                                    String value = (String)parameters.get(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]));
                                    if (value != null && value.length()>0) {
                                        handledRequest.setAttribute(Constants.PREPEND_PARAMETERS[i], value);
                                    }
                                }
                            }

                            for (int i =0 ; i < Constants.APPEND_PARAMETERS.length; i++) {
                                String value = (String)parameters.get(Constants.getProperty(Constants.APPEND_PARAMETERS[i]));
                                if (value != null && value.length()>0) {
                                    handledRequest.setAttribute(Constants.APPEND_PARAMETERS[i], value);
                                }
                            }

                            // getURL now returns the URL that parseParameters rebuilt, so T1URL
                            // holds that application URL. NativeSiteURL holds the unrewritten
                            // target, and NativeSiteHost holds the request host when known.
                            handledRequest.setAttribute("T1URL",handledRequest.getURL());
                            handledRequest.setAttribute("NativeSiteURL",res);
                            String nativeSiteHost = handledRequest.getHost();
                            if (nativeSiteHost != null) {
                                handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);
                            }
                        }

                    }

                    //successfully authenticated
                    //------------------------------------------

                    reply = this.constructReply(action, actionWasNull);

                } else {
                    // not authenticated: only the application root and the authentication flow resources
                    // lead to the login flow, anything else is not found
                    if (this.requestRelativePath.equals("/") || WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType) ) {

                        // Only an unauthenticated request for the root or for an
                        // authentication-flow file gets here. The checks run in order: a type 1
                        // URL without RwpSuspended and without preConFailed true runs the type 1
                        // action; then comes the external sign-on redirect; then the RwpDeny or
                        // RwpExc error; then the RwpSuspended error; then a 403 when LO and
                        // recursive are both true; and last the login page.
                        try {

                            if (this.handledRequest.getAttribute("APPLICATION_ROOT_PARAMETER") != null && this.handledRequest.getAttribute("RwpSuspended") == null && Boolean.valueOf((String)this.handledRequest.getAttribute("preConFailed")).booleanValue() == false) {

                                ApplicationActionType1 applicationActionType1 = new ApplicationActionType1(this, this.authenticationGroupIdentifier);
                                applicationActionType1.run();
                                reply = applicationActionType1.getReply();
                            } else {
                                // if this is an SSO authentication then redirect it downstream according to input parameters,
                                // otherwise put the login page in reply

                                boolean external = Boolean.valueOf((String)this.handledRequest.getAttribute("ExtAuth")).booleanValue();
                                String externalLoc = (String)this.handledRequest.getAttribute("ExtLoc");

                                // declare non-redirect variables
                                boolean rwpDeny = Boolean.valueOf((String)this.handledRequest.getAttribute("RwpDeny")).booleanValue();
                                boolean rwpExc = Boolean.valueOf((String)this.handledRequest.getAttribute("RwpExc")).booleanValue();

                                // When ExtAuthDenied is true, no redirect is attempted and a 403
                                // LOGIN_FLOW_CANNOT_BE_INITIATED reply is sent at once.
                                if (external) {
                                    //when the SSO login flow is denied only an error is sent
                                    if (Boolean.valueOf((String)this.handledRequest.getAttribute("ExtAuthDenied")).booleanValue() == true) {
                                        String messageKey = "LOGIN_FLOW_CANNOT_BE_INITIATED";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(403, message, messageKey);
                                        this.getParentHandler().setReply(this.reply);
                                        markReplyForSending(this.reply);
                                        return;
                                    }

                                    // Two loop guards protect the redirect to ExtLoc. A request
                                    // with _lrwp_extVisited or extVisited true stops with
                                    // SSO_TOO_MANY_REDIRECTS_COOKIE. A Referer whose query holds
                                    // _rwpState= and that names the same protocol, host, effective
                                    // port and path as ExtLoc stops with SSO_TOO_MANY_REDIRECTS,
                                    // unless expiredLink is true. A malformed ExtLoc or Referer
                                    // throws here and ends in the 500
                                    // AUTHENTICATION_FORM_NOT_LOADED reply.
                                    if (externalLoc != null && externalLoc.trim().length() != 0) {
                                        if (Boolean.valueOf((String)this.requestParameters.getParameterFirstValue("_lrwp_extVisited")).booleanValue() == true ||
                                             Boolean.valueOf((String)this.requestParameters.getParameterFirstValue("extVisited")).booleanValue() == true) {
                                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Preventing infinite loop by not going to Location: " + externalLoc);
                                            String messageKey = "SSO_TOO_MANY_REDIRECTS_COOKIE";
                                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                            reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                                            this.getParentHandler().setReply(this.reply);
                                            markReplyForSending(this.reply);
                                            return;
                                        } else {
                                            String referer = handledRequest.getHeaderField("Referer");
                                            URL ext = new URL(externalLoc);
                                            if (referer != null) {
                                                URL ref = new URL(referer);

                                                String q = ref.getQuery();
                                                int refPort = ref.getPort();
                                                int extPort = ext.getPort();

                                                if (refPort == -1) {
                                                    if ("http".equals(ref.getProtocol())) {
                                                        refPort = 80;
                                                    } else if ("https".equals(ref.getProtocol())) {
                                                        refPort = 443;
                                                    }
                                                }
                                                if (extPort == -1) {
                                                    if ("http".equals(ext.getProtocol())) {
                                                        extPort = 80;
                                                    } else if ("https".equals(ext.getProtocol())) {
                                                        extPort = 443;
                                                    }
                                                }

                                                if (q != null && q.contains("_rwpState=") && !Boolean.valueOf((String)this.requestParameters.getParameterFirstValue("expiredLink")).booleanValue() && ref.getProtocol().equals(ext.getProtocol()) && ref.getHost().equals(ext.getHost()) && refPort == extPort && ref.getPath().equals(ext.getPath())) {
                                                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Preventing infinite loop by not going to Location: " + externalLoc);
                                                    String messageKey = "SSO_TOO_MANY_REDIRECTS";
                                                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                                    reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                                                    this.getParentHandler().setReply(this.reply);
                                                    markReplyForSending(this.reply);
                                                    return;
                                                }
                                            }
                                            // A bare Request only carries ExtLoc, as its Location
                                            // attribute, into constructRedirectReply.
                                            Request tmp = new Request(null);
                                            tmp.setAttribute("Location", externalLoc);
                                            reply = this.constructRedirectReply(tmp);
                                            //NB: custom headers addition only at this place
                                            this.addCustomHeadersToReply(reply);
                                            this.getParentHandler().setReply(this.reply);
                                            markReplyForSending(this.reply);
                                            return;
                                        }
                                    } else {
                                        // ExtAuth true with an empty ExtLoc is reported as a
                                        // configuration error with a 503
                                        // IMPROPER_SSO_CONFIGURATION reply.
                                        MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Improper Single sign-on Configuration. Make sure the END_POINT is correctly defined in ProxyLoginModuleSAML.xml or ProxyLoginModuleSSO<Provider>.xml.");

                                        String messageKey = "IMPROPER_SSO_CONFIGURATION";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(503, message, messageKey);
                                        this.getParentHandler().setReply(this.reply);
                                        markReplyForSending(this.reply);
                                        return;
                                    }
                                } else if (rwpDeny || rwpExc) {
                                    // RwpExc takes precedence over RwpDeny and uses the message
                                    // and key stored on the request. A deny with RwpDenyMessage
                                    // wraps that text into SSO_SCRIPT_DENY_WITH_MESSAGE; otherwise
                                    // SSO_SCRIPT_DENY is used. Every such reply is a 403 carrying
                                    // the Rwp-Deny header.
                                    String message = (String)this.handledRequest.getAttribute("RwpDenyMessage");
                                    String messageKey = null;
                                    if (rwpExc) {
                                        message = (String)this.handledRequest.getAttribute("RwpExcMessage");
                                        messageKey = (String)this.handledRequest.getAttribute("RwpExcMessageKey");
                                    } else if (message != null) {
                                        messageKey = "SSO_SCRIPT_DENY_WITH_MESSAGE";
                                        message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, message);
                                    } else {
                                        messageKey = "SSO_SCRIPT_DENY";
                                        message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                    }
                                    reply = this.constructHttpErrorReplyUsingFreemarker(403, message, messageKey);
                                    reply.setHeaderField("Rwp-Deny", "true");
                                    this.getParentHandler().setReply(this.reply);
                                    markReplyForSending(this.reply);
                                    return;
                                } else {

                                    // A suspended request gets a 403 with the message and key
                                    // stored in RwpSuspended and RwpSuspendedKey. The Rwp-Deny
                                    // header is added only when the request is recursive.
                                    String rwpSuspended = (String) this.handledRequest.getAttribute("RwpSuspended");
                                    if (rwpSuspended != null) {
                                        String rwpSuspendedKey = (String) this.handledRequest.getAttribute("RwpSuspendedKey");
                                        reply = this.constructHttpErrorReplyUsingFreemarker(403, rwpSuspended, rwpSuspendedKey);
                                        if (Boolean.valueOf((String) this.handledRequest.getAttribute("recursive"))) {
                                            reply.setHeaderField("Rwp-Deny", "true");
                                        }
                                        this.getParentHandler().setReply(this.reply);
                                        markReplyForSending(this.reply);
                                        return;
                                    }

                                    // we never proxy a login/authentication page via RWP
                                    if (Boolean.valueOf((String)this.handledRequest.getAttribute("LO")).booleanValue() == true && Boolean.valueOf((String)this.handledRequest.getAttribute("recursive")).booleanValue() == true) {
                                        // The LO-Deny attribute set on this 403 reply is the same
                                        // marker the source action's logon error sets.
                                        String messageKey = "LOGON_NEEDED";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(403, message, messageKey);
                                        reply.setAttribute("LO-Deny", "true");
                                    } else {
                                        MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Display the login page for the current request.");
                                        ApplicationActionLogin applicationActionLogin = new ApplicationActionLogin(this, this.authenticationGroupIdentifier);
                                        applicationActionLogin.run();
                                        reply = applicationActionLogin.getReply();
                                    }
                                }
                            }
                        } catch (NotFoundReplyException nfre) {
                            // Failures while building these replies are sorted by type.
                            // NotFoundReplyException gives a not-found reply with its own message.
                            // CleanInterfaceMessageException keeps its own status and message.
                            // Anything else, such as a malformed ExtLoc, gives a 500
                            // AUTHENTICATION_FORM_NOT_LOADED reply.
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Authentication Form cannot be loaded: " + nfre.getErrorMessage());
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(nfre));
                            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getDisplayMessage(), nfre.getErrorMessageKey());
                        } catch (CleanInterfaceMessageException cime) {
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Authentication Form cannot be loaded: " + cime.getMessage());
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(cime));
                            this.reply = this.constructHttpErrorReplyUsingFreemarker(cime.getHttpStatusCode(), cime.getMessage(), cime.getMessageKey());
                        } catch (Throwable e) {
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Authentication Form cannot be loaded: " + e.getMessage());
                            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
                            String messageKey = "AUTHENTICATION_FORM_NOT_LOADED";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey);
                            this.reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                        }
                    } else {
                        // Any other unauthenticated path gets the same not-found reply as a
                        // missing resource, built from the request path.
                        reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
                    }
                }
            }

        } catch (Throwable t) {
            // Last resort for every failure not handled above, including exceptions rethrown from
            // pre-processing. The result is a 500 APPLICATION_EXCEPTION reply carrying
            // getCorrectedErrorMessage, or an empty string when that is null.
            int errorCode = 500;
            String exceptionErrorMessage = getCorrectedErrorMessage(t);
            String messageKey = "APPLICATION_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, (exceptionErrorMessage!= null ? exceptionErrorMessage : ""));
            this.reply = this.constructHttpErrorReplyUsingFreemarker(errorCode, message, messageKey);

            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace( t));
        }

        // Every path that did not return early hands its reply to the parent handler here,
        // including the error reply from the catch above.
        this.getParentHandler().setReply(this.reply);
        markReplyForSending(this.reply);
    }

    /**
     * Runs the chosen action for an authenticated request and returns its reply; process stores
     * it. Only source, return and sources are recognized. Each maps its action's failures to an
     * HTTP status, except that failures of return other than CleanInterfaceMessageException
     * propagate to process.
     */
    protected Reply constructReply(String action, boolean actionWasNull) throws Exception {
        Reply reply = null;

        //Rwp Empty
        boolean empty = Boolean.valueOf((String) this.requestParameters.getParameterFirstValue("_rwpEmpty")).booleanValue();
        // _rwpEmpty true turns any action into sources. With actionWasNull false the sources
        // listing is built; with it true, the root test below still applies.
        if (empty) {
            action = "sources";
        }

        // Both an explicit sources action and a defaulted one reach the listing. A defaulted
        // action on a path other than / gets not found instead, for example /app/missing with no
        // action.
        if (!actionWasNull && !"sources".equals(action)) {
            if ("source".equals(action)) {
                MuseProxy.log(4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Handle \"source\" action.");

                try {
                    // A suspended user gets the 403 from checkSuspendIfNecessary, and the source
                    // action does not run.
                    reply = this.checkSuspendIfNecessary();
                    if (reply == null) {
                        ApplicationActionSource applicationActionSource = new ApplicationActionSource(this, this.authenticationGroupIdentifier);
                        applicationActionSource.run();
                        reply = applicationActionSource.getReply();
                    }
                } catch (ApplicationSourcesLOException e) {
                    // A logon-needed failure becomes a 403 marked LO-Deny. Without an exception
                    // message, the localized LOGON_NEEDED_FOR_LINKOUT text is used.
                    String msgKey = e.getMessageKey();
                    String msg = e.getMessage();
                    if (msg == null) {
                        msgKey = "LOGON_NEEDED_FOR_LINKOUT";
                        msg = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), msgKey);
                    }
                    MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + msg);
                    reply = this.constructHttpErrorReplyUsingFreemarker(403, msg, msgKey);
                    reply.setAttribute("LO-Deny","true");
                } catch (ApplicationSourcesNFException e) {
                    // A not-found source gives 502, falling back to INVALID_SOURCE_URL when the
                    // exception has no message.
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
                    String message = e.getMessage();
                    String messageKey = e.getMessageKey();
                    if (message == null) {
                        messageKey = "INVALID_SOURCE_URL";
                        message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                    }
                    reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                } catch (Throwable e) {
                    if (e instanceof ApplicationSourcesIOException) {
                        ApplicationSourcesIOException applicationIOException = (ApplicationSourcesIOException) e;
                        String internalHeaders = applicationIOException.getHttpRequestHeader() == null ? "" : (" Internal " + applicationIOException.getHttpRequestHeader().toString());

                        // Try to handle the error in more detail
                        MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] Cannot read from target source [" + applicationIOException.getMessage() + "]." + internalHeaders);
                        MuseProxy.log(1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                        // The status follows the cause. No cause gives 500. MalformedURLException,
                        // UnknownHostException and FileNotFoundException give 502.
                        // SocketTimeoutException, which is an InterruptedIOException, and
                        // ConnectException give 504. Any other cause falls back to the target's
                        // response code when both headers are known: 504 and 408 map to 504, 500
                        // and 400 map to 502, and everything else gives 502.
                        Throwable cause = applicationIOException.getCause();
                        //no cause
                        if (cause == null) {
                            String messageKey = "ACCESS_TARGET_SOURCE_EXCEPTION";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                            reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                        } else {
                            // A cause with a message is wrapped into REASON_EXCEPTION_MESSAGE and
                            // inserted into the chosen text; a cause without one contributes an
                            // empty string.
                            String msg = cause.getMessage();
                            //cause exists and a message
                            if (msg != null) {
                                String messageKey = "REASON_EXCEPTION_MESSAGE";
                                msg = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                            } else { //cause exists but does not have a message
                                msg = "";
                            }

                            if (cause instanceof MalformedURLException) {
                                String messageKey = "TARGET_SOURCE_INVALID_URL_REASON";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                            } else if (cause instanceof UnknownHostException) {
                                String messageKey = "TARGET_SOURCE_CANNOT_READ_HOST_NOT_FOUND_REASON";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                            } else if (cause instanceof FileNotFoundException) {
                                String messageKey = "TARGET_SOURCE_CANNOT_READ_FILE_NOT_FOUND_REASON";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                            } else if (cause instanceof SocketTimeoutException || cause instanceof InterruptedIOException) {
                                String messageKey = "TARGET_SOURCE_TIMED_OUT_REASON";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                reply = this.constructHttpErrorReplyUsingFreemarker(504, message, messageKey);
                            } else if (cause instanceof ConnectException) {
                                String messageKey = "TARGET_SOURCE_CANNOT_CONNECT_REASON";
                                String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                reply = this.constructHttpErrorReplyUsingFreemarker(504, message, messageKey);
                            } else {
                                //if the exception is unknown or was not instantiated
                                boolean code = false;
                                //try do determine a good HTTP status
                                HttpRequestHeader tmpHttpRequestHeader = applicationIOException.getHttpRequestHeader();
                                HttpResponseHeader tmpHttpResponseHeader = applicationIOException.getHttpResponseHeader();
                                if (tmpHttpRequestHeader != null && tmpHttpResponseHeader != null) {
                                    int responseCode = tmpHttpResponseHeader.getResponseCode();
                                    // the 504 status is translated in a better message for the client
                                    if ( responseCode == 504) {
                                        String messageKey = "TARGET_SOURCE_TIMED_OUT_REASON";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey, msg);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(504, message, messageKey);
                                        code = true;
                                    } else if ( responseCode == 500) {
                                        String messageKey = "TARGET_SOURCE_CANNOT_READ_INTERNAL_SERVER_ERROR_REASON";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey, msg);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                                        code = true;
                                    } else if ( responseCode == 408) {
                                        String messageKey = "TARGET_SOURCE_CANNOT_READ_CLOSED_CONNECTION_REASON";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey, msg);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(504, message, messageKey);
                                        code = true;
                                    } else if ( responseCode == 400) {
                                        String messageKey = "TARGET_SOURCE_CANNOT_READ_BAD_REQUEST_REASON";
                                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey, msg);
                                        reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                                        code = true;
                                    }
                                }

                                // code is false only when no header-based status matched, for
                                // example a 403 from the target or missing headers. That case
                                // gives 502 TARGET_SOURCE_CANNOT_READ_REASON.
                                if (!code) {
                                    String messageKey = "TARGET_SOURCE_CANNOT_READ_REASON";
                                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, msg);
                                    reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                                    code = true;
                                }
                            }
                        }
                    } else if (e instanceof ApplicationSourcesException) {
                        MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Unexpected exception while running \"source\" action: " + e.getMessage());
                        MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                        Throwable cause = e.getCause();
                        //no cause
                        if (cause == null) {
                            String messageKey = "ACCESS_TARGET_SOURCE_EXCEPTION";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                            reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                        } else if (cause instanceof MalformedURLException) {
                            String messageKey = "TARGET_SOURCE_INVALID_URL";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                            reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                        } else if (e instanceof InterruptedException) {
                            String messageKey = "TARGET_SOURCE_TIMED_OUT";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                            reply = this.constructHttpErrorReplyUsingFreemarker(504, message, messageKey);
                        } else {
                            String messageKey = "TARGET_SOURCE_CANNOT_READ";
                            String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                            reply = this.constructHttpErrorReplyUsingFreemarker(502, message, messageKey);
                        }
                    } else if (e instanceof Error4User) {
                        Error4User ex= (Error4User) e;
                        String messageKey = ex.getMessageKey();
                        String message = ex.getMessage();
                        if (messageKey != null && !messageKey.isEmpty()) {
                            message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, ex.getParameters());
                        } else {
                            messageKey = "TARGET_SOURCE_PROCESSING";
                            message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, message);
                        }
                        reply = this.constructHttpErrorReplyUsingFreemarker(412, message, messageKey);
                    } else {
                        MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Unexpected exception while running \"source\" action: " + e.getMessage());
                        MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                        String messageKey = "ACCESS_TARGET_SOURCE_EXCEPTION";
                        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey);
                        reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                    }
                }
            } else if ("return".equals(action)) {
                // Only CleanInterfaceMessageException is handled here, keeping its own status.
                // Other failures of the return action reach the outer catch of process and become
                // 500 APPLICATION_EXCEPTION.
                try {
                    ApplicationActionReturn applicationActionReturn = new ApplicationActionReturn(this, this.authenticationGroupIdentifier);
                    applicationActionReturn.run();
                    reply = applicationActionReturn.getReply();
                } catch (CleanInterfaceMessageException cime) {
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(cime));
                    reply = this.constructHttpErrorReplyUsingFreemarker(cime.getHttpStatusCode(), cime.getMessage(), cime.getMessageKey());
                }
            } else {
                // Any other action name, such as t1source left without a host marker, returns not
                // found at once.
                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] The action: \"" + action + "\" is not defined.");
                return this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
            }

        } else {
            //if it is an empty path requested or a not found file
            if (actionWasNull && !requestRelativePath.equals("/")) {
                reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
            } else {

                MuseProxy.log(4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Handle \"sources\" action.");

                try {
                    // Sorting, paging, filter and display parameters are passed as raw strings,
                    // possibly null, and the sources action interprets them.
                    String sortBy = (String) this.requestParameters.getParameterFirstValue("sortBy");
                    String sortDirection = (String) this.requestParameters.getParameterFirstValue("sortDirection");
                    String perPage = (String) this.requestParameters.getParameterFirstValue("perPage");
                    String start = (String) this.requestParameters.getParameterFirstValue("start");
                    String responseTemplateRelativePath = (String) this.requestParameters.getParameterFirstValue("responseTemplate");
                    String filterBy = (String) requestParameters.getParameterFirstValue("filterBy");
                    String displayType = (String) requestParameters.getParameterFirstValue("displayType");

                    //the SAML properties or JSON profile are just computed
                    //and there is no resource to download and no template to parse
                    if (this.handledRequest.getAttribute("InternalSAMLProperties") != null || this.handledRequest.getAttribute("InternalJSONProfile") != null) {
                        responseTemplateRelativePath = EMPTY_TMPL;
                    }

                    ApplicationActionSources applicationActionSources =
                        new ApplicationActionSources(this,
                                                     responseTemplateRelativePath,
                                                     this.authenticationGroupIdentifier,
                                                     sortBy,
                                                     sortDirection,
                                                     start,
                                                     perPage,
                                                     displayType,
                                                     filterBy);
                    applicationActionSources.run();
                    reply = applicationActionSources.getReply();
                } catch (NotFoundReplyException nfre) {
                    // A missing listing template gives a not-found reply with the exception's
                    // message. Any other failure gives 500 APPLICATION_LIST_SOURCES_EXCEPTION.
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Sources Resource Page cannot be loaded: " + nfre.getErrorMessage());
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(nfre));
                    reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getDisplayMessage(), nfre.getErrorMessageKey());
                } catch (Throwable e) {
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Unexpected exception while running \"sources\" action: " + e.getMessage());
                    MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                    String messageKey = "APPLICATION_LIST_SOURCES_EXCEPTION";
                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey);
                    reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                }
            }
        }
        return reply;
    }

    /**
     * Three stages, each tried only if the previous one failed: the session's cached
     * authentication for this module, a valid authentication relation to another module, and a
     * fresh authenticateRequest. Returns SUCCESS or FAILED, or null when the request has no client
     * session, and setAuthorized follows the outcome. extendExistingAuthentication decides whether
     * a cached or non-LO fresh success refreshes the last-accessed time; a relation success never
     * does.
     */
    private RequestHandlerAuthenticationResult verifyAuthentication(boolean isResource, boolean extendExistingAuthentication) {

        RequestHandlerAuthenticationResult result = RequestHandlerAuthenticationResult.FAILED;

        WebContextAuthentication webContextAuthentication;

        //Settings for logging
        //~~~~~~~~~~~~~~~~~~~~~~
        String userIpAddress = "";

        // The client IP is used only for the statistics entry and stays empty when the client,
        // socket or address is missing.
        if (this.handledRequest.getClient() != null) {

            if (this.handledRequest.getClient().getSocket() != null) {

                if (this.handledRequest.getClient().getInetAddress() != null) {
                    userIpAddress = this.handledRequest.getClient().getInetAddress().getHostAddress();
                }
            }
        }

        String parentHandlerId = this.getParentHandlerId();
        MuseProxy.getStatistics().log(300, this, "311", parentHandlerId, userIpAddress);

        // Reset first, so every failure path leaves the request unauthorized.
        this.handledRequest.setAuthorized(false);

        WebContextAuthentication.AuthenticationValidationType authenticationVerificationType = null;

        // verify if request is already authenticated according with session authentication
        MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Verify authentication for the current request.");

        // verify if request is already associated with a session
        ClientSession requestClientSession = this.handledRequest.getSession();
        // Callers compare the result with SUCCESS, so null acts as a failure there.
        if (requestClientSession == null) {
            MuseProxy.log( 1, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier +  "] Cannot handle request: The request is not associated with any Client Session.");
            return null;
        }

        // verify for authentication by session authentication
        webContextAuthentication = null;

        // The lookup locks the session's metadata object, as do the additions of authentications
        // below.
        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
        }

        ApplicationAuthentications applicationAuthentications = null;
        if (webContextAuthentication != null) {

            MuseProxy.log( 4, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier +  "] Authorization still valid for \"" + this.getIdentifier() + "\" Web Module.");

            applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

            if(applicationAuthentications != null) {

                Set<String> authenticationGroupIdentifiers = applicationAuthentications.getGroupAuthentications().keySet();
                // A holder with no groups counts as unauthenticated and falls through to the
                // relation and direct stages.
                if(authenticationGroupIdentifiers.size() == 0) {
                    //empty authentications associated = no authentication
                    result = RequestHandlerAuthenticationResult.FAILED;
                } else {

                    // For protected files any authenticated group is enough; no group is selected
                    // or matched.
                    if( isResource) {
                        // validated for authenticated resource
                        if( extendExistingAuthentication) {
                            requestClientSession.getWebContextsMetadata().updateLastAccessedTime( this, webContextAuthentication);
                        }
                        this.handledRequest.setAuthorized(true);
                        result = RequestHandlerAuthenticationResult.SUCCESS;
                        authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.CACHE;

                    } else {

                        // compare the authentication group identifiers with application's
                        // authentication group identifiers
                        if(authenticationGroupIdentifier == null) {
                            // Without a groupID parameter, a group is picked from the session.
                            // With useFirstAuthenticatedGroup it is the first key in the key set's
                            // iteration order; otherwise it is the first group marked default. The
                            // pick is stored in authenticationGroupIdentifier, so the rest of the
                            // request uses it. If none qualifies, the field stays null and this
                            // stage fails.
                            String currentAuthenticationGroupIdentifier = null;
                            boolean useFirst  = false;
                            if(applicationAuthentications.isUseFirstAuthenticatedGroup()){
                                useFirst=true;
                            }
                            for(Iterator<String> authenticationGroupsIterator = authenticationGroupIdentifiers.iterator(); authenticationGroupsIterator.hasNext();){
                                currentAuthenticationGroupIdentifier = authenticationGroupsIterator.next();
                                GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(currentAuthenticationGroupIdentifier);
                                if (useFirst == false && groupAuthentication.isDefaultAuthenticationGroup() == false ) {
                                    continue;
                                }
                                // pick one existing authentication group by default
                                authenticationGroupIdentifier = groupAuthentication.getAuthenticationGroupID();
                                break;
                            }
                        }
                        if(authenticationGroupIdentifier != null) {

                            // A non-numeric group identifier uses -1 in the code, so group 3 gives
                            // computeCode(appCode, 3) and group abc gives computeCode(appCode,
                            // -1). The parent context is cast to WebContextApplication, which this
                            // step requires.
                            int grpCode = -1;
                            try {
                                grpCode = Integer.valueOf(authenticationGroupIdentifier);
                            } catch(NumberFormatException nfe) {
                                grpCode = -1;
                            }
                            appGrpCode=ClientSession.computeCode(((WebContextApplication) parentWebContext).getCode(), grpCode);

                            // The locale saved in the session for this application and group
                            // replaces only a default locale, so a locale parameter on the request
                            // takes precedence.
                            if(isDefaultLocale()) {
                                Locale lcl = requestClientSession.getLocale(appGrpCode);
                                if(lcl != null) {
                                    this.setLocale(lcl);
                                    this.setDefaultLocale(false);
                                }
                            }

                            GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(authenticationGroupIdentifier);

                            if(groupAuthentication == null) {
                                // other group identifier
                                result = RequestHandlerAuthenticationResult.FAILED;
                            } else {
                                // forceAuthentication=true drops the group from the session and
                                // fails this stage, forcing a new authentication, unless
                                // _lrwp_extVisited or extVisited is true.
                                if (requestParameters.getParameterFirstValue("forceAuthentication") != null &&
                                    "true".equals((String) requestParameters.getParameterFirstValue("forceAuthentication")) &&
                                    Boolean.valueOf((String)requestParameters.getParameterFirstValue("_lrwp_extVisited")).booleanValue() == false &&
                                    Boolean.valueOf((String)requestParameters.getParameterFirstValue("extVisited")).booleanValue() == false) {
                                    applicationAuthentications.removeGroupAuthentication(authenticationGroupIdentifier);

                                    result = RequestHandlerAuthenticationResult.FAILED;
                                } else {
                                    // validated
                                    if( extendExistingAuthentication) {
                                        requestClientSession.getWebContextsMetadata().updateLastAccessedTime( this, webContextAuthentication);
                                    }
                                    this.handledRequest.setAuthorized(true);
                                    result = RequestHandlerAuthenticationResult.SUCCESS;
                                    authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.CACHE;
                                }
                            }
                        }
                    }
                }
            } else {
                result = RequestHandlerAuthenticationResult.FAILED;
            }
        }

        // Relation stage: a valid relation configured for the web context lets an authentication
        // with other modules cover this one. The new authentication is added together with its
        // relation under the metadata lock, and its last-accessed time is not updated.
        if( result.equals( RequestHandlerAuthenticationResult.SUCCESS) == false) {

            // no authentication according with session authentication
            // verify if exists relations that can be used to validate this request
            // with current valid relations

            WebModuleAuthenticationRelations webModuleAuthenticationRelations = this.parentWebContext.getConfiguration().getWebModuleAuthenticationRelations();
            WebModuleAuthenticationRelation validWebModuleAuthenticationRelation = requestClientSession.getWebContextsMetadata().getValidWebModuleAuthenticationRelation( this, webModuleAuthenticationRelations);
            if( validWebModuleAuthenticationRelation != null) {
                // relation exists and it is valid to be used
                // create a new authentication context according with relation
                // and save it to user session authentications map

                String webContextIdentifier = "";
                // The local identifier shadows the field and is empty when there is no parent
                // context.
                WebContext parentWebContext = this.getParentWebContext();
                if( parentWebContext != null ) {
                    webContextIdentifier = parentWebContext.getIdentifier();
                }
                webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication( webContextIdentifier, validWebModuleAuthenticationRelation);

                synchronized(requestClientSession.getWebContextsMetadata()) {
                    requestClientSession.getWebContextsMetadata().addWebContextAuthentication( this, webContextAuthentication, validWebModuleAuthenticationRelation);
                }


                // validated, trigger logging
                this.handledRequest.setAuthorized(true);
                result = RequestHandlerAuthenticationResult.SUCCESS;
                int relationWebModulesNumber = 0;
                // Joins the related module identifiers with '; ' for the log, so modules a and b
                // give a; b. The count only chooses between singular and plural wording.
                StringBuilder relationWebModulesBuilder = new StringBuilder();
                Set<String> relationWebModulesSet = validWebModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
                boolean first = true;
                for( String relationWebModule: relationWebModulesSet) {
                    if(first == false) {
                        relationWebModulesBuilder.append("; ");
                    } else {
                        first = false;
                    }
                    relationWebModulesNumber++;
                    relationWebModulesBuilder.append(relationWebModule);
                }
                if( relationWebModulesNumber > 0) {
                    if( relationWebModulesNumber == 1) {
                        MuseProxy.log( 4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier +  "] Request containing the URL: \"" + this.handledRequest.getURL() + "\" authenticated by relation with the following Web Module: \"" + relationWebModulesBuilder.toString() + "\".");
                    } else {
                        MuseProxy.log( 4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier +  "] Request containing the URL: \"" + this.handledRequest.getURL() + "\" authenticated by relations with the following Web Modules: \"" + relationWebModulesBuilder.toString() + "\".");
                    }
                }
                authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.RELATION;
            }
        }

        if( result.equals( RequestHandlerAuthenticationResult.SUCCESS) == false) {

            // request did not authenticated with session authentication and with relations
            // authenticate request and save authentication into user session if authentication is successfull

            MuseProxy.log( 4, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier +  "] Authenticate the request that contains the URL: \"" + this.handledRequest.getURL() + "\" .");

            // Direct stage: authenticateRequest returns null on any failure, which leaves the
            // result FAILED.
            webContextAuthentication = this.authenticateRequest();

            if(webContextAuthentication != null) {

                // For an LO request the new authentication goes only into the WCA attribute and is
                // neither stored in the session nor extended. Otherwise it is added to the session
                // under the metadata lock.
                if(Boolean.valueOf((String) this.handledRequest.getAttribute("LO")).booleanValue() == true) {
                    //put in handledRequest because of concurrency
                    this.handledRequest.setAttribute("WCA", webContextAuthentication);
                } else {
                    synchronized(requestClientSession.getWebContextsMetadata()) {
                        requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication);
                    }
                    if( extendExistingAuthentication) {
                        requestClientSession.getWebContextsMetadata().updateLastAccessedTime( this, webContextAuthentication);
                    }
                }

                // validated, trigger logging

                this.handledRequest.setAuthorized(true);
                result = RequestHandlerAuthenticationResult.SUCCESS;

                //authenticationVerificationType is used for logging - to see the way the request was authenticated
                authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.DIRECT;

                MuseProxy.log( 4, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier + "] Authentication succeeded.");
            }
        }

        // log success or failure after authentication
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

        boolean successfullAuthentication = (result != null && RequestHandlerAuthenticationResult.SUCCESS.equals(result));

        // Statistics record the outcome and the stage label, which is empty when no stage
        // succeeded. A relation success also logs the related modules from the relation-created
        // authentication.
        String authenticationVerificationTypeString = "";
        if (authenticationVerificationType != null) {
            authenticationVerificationTypeString = authenticationVerificationType.getLabel();
        }

        MuseProxy.getStatistics().log(300, this, "391", parentHandlerId, ""+this.getIdentifier(), "" + successfullAuthentication, authenticationVerificationTypeString);

        if (authenticationVerificationType != null && WebContextAuthentication.AuthenticationValidationType.RELATION.equals(authenticationVerificationType)) {
            MuseProxy.getStatistics().log(300, this, "392", requestClientSession.getSessionID(), this.getIdentifier(), webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString());
        }

        return result;
    }

    /**
     * Indicates if the parameter "doNotExtendAuthentication" is present in request parameters and its value is true.
     * If so, valid authentications associated to the user session will not be extended.
     * @param request HTTP request.
     * @return true if the user session not to be extended (parameter present and true value) or false otherwise.
     */
    private boolean shouldNotExtendAuthentication(Request request) {

        //get the user parameters
        Map<String, List<String>> requestParameters = request.getParameters(false);

        //get the parameter value
        List<String> doNotExtendAuthenticationValues = requestParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);
        // Only the first value counts. parseBoolean ignores case and returns false for anything
        // but true, so doNotExtendAuthentication=TRUE stops the extension while =yes or an empty
        // value leaves it on.
        if (doNotExtendAuthenticationValues != null && doNotExtendAuthenticationValues.isEmpty() == false) {
            //if parameter exists take the first value
            String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);

            if (doNotExtendAuthentication != null) {
                try {
                    return Boolean.parseBoolean(doNotExtendAuthentication);
                } catch (Exception ex) {

                    String connectionId = "";
                    Handler handler = request.getHandler();
                    if (handler != null) {
                        connectionId = handler.getId();
                    }

                    //if the parameter is incorrectly specified, then the authentication will be extended by default
                    MuseProxy.log(1, this, "[connection.id=" + connectionId + "][application.id=" + this.webContextIdentifier + "] Incorrect value for '" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "' parameter in URL: '" + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");
                    return false;
                }
            }
        }
        //if the parameter is NOT specified, then the authentication will be extended by default
        return false;
    }

    /**
     * Serves the file named by the resourcePath parameter under the same file-set rules as
     * process. A blank path, no file, an unclassified file or a private file gives not found.
     * Public files need no authentication; protected files need verifyAuthentication with
     * isResource true. Returns null only when that authentication fails, so process continues to
     * the general authentication; every other result is also stored in the reply field.
     */
    private Reply handleGetResource(boolean extendAuthenticationIfNeeded) {

        File resourceFile = null;
        WebContextFileSetType fileSetType = null;
        String resourceRelativePath = (String)this.requestParameters.getParameterFirstValue("resourcePath");

        if(resourceRelativePath == null || resourceRelativePath.trim().length() == 0) {
            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));

            return this.reply;
        }

        resourceFile = this.getResourceFile(resourceRelativePath);
        if( resourceFile == null ) {
            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));

            return this.reply;
        }
        fileSetType = this.parentWebContext.getFileSetTypeForResource( resourceRelativePath);
        if( fileSetType == null ) {
            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));

            return this.reply;
        }

        Boolean preProcessing = this.parentWebContext.isPreProcessingForResource(resourceRelativePath);

        if( WebContextFileSetType.PUBLIC.equals( fileSetType) ) {
            try {
                // Unlike in process, only an explicit false skips pre-processing, and a null flag
                // renders through the resource action. Any failure for a public file gives not
                // found rather than a 500.
                if(preProcessing != null && preProcessing.booleanValue() == false) {
                    reply = constructTransparentReplyWFMError(resourceFile);
                } else {
                    ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceRelativePath, resourceFile, this.authenticationGroupIdentifier);
                    applicationActionGetResource.run();
                    reply = applicationActionGetResource.getReply();
                }
            } catch (Exception e) {

                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Resource cannot be retrieved: " + e.getMessage());
                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));
            }
            return this.reply;
        } else if( WebContextFileSetType.PRIVATE.equals( fileSetType) ) {
            MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");

            reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));
            return this.reply;
        }

        //it is protected, we need to deliver a file
        RequestHandlerAuthenticationResult resourceHandlerAuthenticationResult = this.verifyAuthentication(true, extendAuthenticationIfNeeded);

        // The reply field is cleared so process sees no answer and goes on to authenticate the
        // request.
        if(resourceHandlerAuthenticationResult != RequestHandlerAuthenticationResult.SUCCESS) {
            reply = null;

            return reply;
        }

        // File-set types other than authenticated and authentication-flow get the not-found reply
        // at the end.
        if(( WebContextFileSetType.AUTHENTICATED.equals( fileSetType)
                || WebContextFileSetType.AUTHENTICATION_FLOW.equals( fileSetType)
                ) && resourceHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS ) {

            try {
                try {
                    // When the serial's limit is reached, the 404 is handed to the parent handler
                    // here and also returned to process.
                    this.validateClientSession();
                } catch (MuseProxySerialLimitReachedException e) {
                    MuseProxy.log(1, this,
                            "[connection.id="
                                    + this.getParentHandlerId()
                                    + "] "
                                    + e.getMessage()
                                    + " Returning a \"404 Not Found\" response to Client.");
                    this.reply = this
                            .constructNotFoundErrorReplyUsingFreemarker(this.handledRequest.getURL());
                    this.getParentHandler().setReply(this.reply);
                    this.markReplyForSending(this.reply);
                    return this.reply;
                }

                if(preProcessing != null && preProcessing.booleanValue() == false) {
                    reply = constructTransparentReplyWFMError(resourceFile);
                } else {
                    ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceRelativePath, resourceFile, this.authenticationGroupIdentifier);
                    applicationActionGetResource.run();
                    reply = applicationActionGetResource.getReply();
                }
            } catch (Exception e) {
                // Exceptions from a freemarker package give 500 FREEMARKER_PREPROCESSING_ERROR;
                // any other failure gives not found for the resource path.
                if (e.getClass().getPackage().getName().startsWith("freemarker.")) {
                    MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

                    String messageKey = "FREEMARKER_PREPROCESSING_ERROR";
                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey);
                    this.reply = this.constructHttpErrorReplyUsingFreemarker(500, message, messageKey);
                } else {
                    MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Resource cannot be retrieved: " + e.getMessage());
                    MuseProxy.log( 2, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));
                }
            }
            return this.reply;
        }
        this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.normalizeNotFoundPath(resourceRelativePath));

        return this.reply;
    }

    /**
     * This method handles the query parameters saveInSession and deleteFromSession,
     * which update the session properties of the application authentication.
     *
     * The parameters could be used separately.
     */

    private void sessionPropertiesUpdate() {

        // Both values go unparsed to the session properties object. The save is applied before the
        // delete, and a failure in one is logged without stopping the other.
        String saveInSessionParam = (String) requestParameters.getParameterFirstValue("saveInSession");
        String deleteFromSessionParam =(String) requestParameters.getParameterFirstValue("deleteFromSession");

        if( saveInSessionParam == null && deleteFromSessionParam == null) {
            return;
        }

        // Nothing changes without a session, without this module's authentication in it, or
        // without its session properties.
        ClientSession requestClientSession = this.handledRequest.getSession();
        if( requestClientSession == null) {
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] No Client Session for request in the authentication process.");

            return;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
        }

        if( webContextAuthentication == null) {
            return;
        }

        WebContextSesssionProperties webContextSessionProperties = webContextAuthentication.getWebContextSessionProperties();
        if( webContextSessionProperties == null) {
            return;
        }

        if( saveInSessionParam != null) {
            try {
                webContextSessionProperties.setInSession(saveInSessionParam);
                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Updated the session properties.");
            } catch( Exception e) {
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Session Property Set Failed [ " + saveInSessionParam + " ]: " + e.getMessage());
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
           }
        }
        if( deleteFromSessionParam != null) {
            try {
                webContextSessionProperties.deleteFromSession(deleteFromSessionParam);
                MuseProxy.log( 4, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Updated the session properties.");
            } catch( Exception e) {
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Session Property Delete Failed [ " + deleteFromSessionParam + " ]: " + e.getMessage());
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
           }
        }
    }

    /**
     * This method removes the authentication of the current authentication group
     * of this application from the session of the handled request.
     */
    private void clearSession() {

        // Only the group in authenticationGroupIdentifier is removed, and when that field is null
        // nothing is removed. Other groups and the web context authentication itself stay in the
        // session.
        ClientSession requestClientSession = this.handledRequest.getSession();
        if( requestClientSession == null) {
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] No Client Session for request in the authentication process.");

            return;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
        }

        if( webContextAuthentication == null) {
            return;
        }

        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

        //remove this group, no other changes
        if(applicationAuthentications != null && this.authenticationGroupIdentifier != null) {
            GroupAuthentication removedGroupAuthentication = applicationAuthentications.removeGroupAuthentication(this.authenticationGroupIdentifier);
            //remove authentications
            if(removedGroupAuthentication != null) {
                // RemoveClientSession is set only when a group was actually removed and
                // deleteClientSessionOnLogout is on.
                if (this.getDeleteClientSessionOnLogout()) {
                    this.handledRequest.setAttribute("RemoveClientSession", "true");
                }
            }
        }
    }

    /**
     * This method returns the session properties extracted from session associated
     * with the handled request for current application.
     */
    public WebContextSesssionProperties getSessionProperties() {

        // Reads the handled request, so it is only meaningful while a request is being processed.
        // Returns null without a session or without this module's authentication.
        ClientSession requestClientSession = this.handledRequest.getSession();
        if( requestClientSession == null) {
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] No Client Session for request in the authentication process.");
            return null;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
        }

        if( webContextAuthentication == null) {
            return null;
        }

        WebContextSesssionProperties webContextSessionProperties = webContextAuthentication.getWebContextSessionProperties();
        return webContextSessionProperties;
    }

    private RequestParameters parseParameters() {
        //type 1 URL rewriting support
        //-----------------------------
        String appRoot = (String)handledRequest.getAttribute("APPLICATION_ROOT_PARAMETER");
        if( appRoot != null) {
            String url = handledRequest.getURL();
            HashMap<String,String> parameters = new HashMap<String,String>();
            String res = MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);
            String museHost = (String) parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
            String pd = null;

            // Without a host marker the URL is left as is and parsed like any other request.
            if (museHost != null && museHost.length()>0) {
                try {

                    // A short-link identifier marker replaces the URL and its markers with the
                    // stored ones and supplies stored post data. An unknown identifier throws a
                    // RuntimeException that is not caught here, so process answers with its
                    // generic 500.
                    String tinyURLID = parameters.get(Constants.getProperty("TINYURL_ID_PARAMETER"));
                    if (tinyURLID != null) {
                        TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(tinyURLID);
                        if (urlContext != null) {
                            String rewrittenContextURL = urlContext.getURL();
                            url = rewrittenContextURL;
                            pd = urlContext.getPostData();
                            parameters = new HashMap<String, String>();
                            res = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenContextURL, parameters, null);
                        } else {
                            throw new RuntimeException("The TinyURL ID provided cannot identify an URL.");
                        }
                    }

                    res = "action="+ "t1source" + "&t1url=" + URLEncoder.encode(url,"UTF-8")
                        + "&qurl=" + URLEncoder.encode(res,"UTF-8");
                    String srcID = (String) parameters.get(Constants.getProperty("SOURCE_ID_PARAMETER"));

                    //add source ID if available
                    if (srcID != null  && srcID.trim().length() > 0) {
                        res += "&" + "sourceID" + "=" + URLEncoder.encode(srcID,"UTF-8");
                    }

                    //add post data if available
                    if (pd != null) {
                        // Stored post data is appended to any existing body with &, so a=1 and b=2
                        // give a=1&b=2.
                        String origData = handledRequest.getData();
                        if (origData == null) {
                            handledRequest.setData(pd);
                        } else {
                            handledRequest.setData(origData + "&" + pd);
                        }
                    }

                    //extract TokenID if available
                    String authenticationTokenId = (String) parameters.get(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
                    // Token and session UID markers become request attributes for later steps.
                    if (authenticationTokenId != null) {
                        handledRequest.setAttribute("AUTHENTICATION_TOKEN_PARAMETER", authenticationTokenId);
                    }

                    //extract SESSION_UID_PARAMETER if available
                    String museUID = (String) parameters.get(Constants.getProperty("SESSION_UID_PARAMETER"));
                    if (museUID != null) {
                        handledRequest.setAttribute("SESSION_UID_PARAMETER", museUID);
                    }
                } catch (UnsupportedEncodingException e) {
                    res = "url=" + res;
                }

                //recognize the group, if a type 1 URL with group= is delivered
                String groupID = (String)parameters.get(Constants.getProperty("GROUP_ID_PARAMETER"));

                // The group parameter is placed first only when both a group marker and a query
                // exist.
                if(groupID != null && !groupID.isEmpty() && res != null && !res.isEmpty()) {
                    res = appRoot + "?" + AUTHENTICATION_GROUP_ID_PARAMETER + "=" + groupID + "&" + res;
                } else {
                    res = appRoot + "?" + res;
                }

                // The request's URL is replaced, so later code, including the T1URL attribute,
                // sees the rebuilt URL. The relative path is then recomputed from it and decoded
                // again.
                handledRequest.setURL(res);

                //change the original request relative path and its decoded form
                requestRelativePath = getURLFileRelativeToWebModuleRootPath(handledRequest.getPath());
                this.decodeRelativePath();
            }
        }

        //shared procedure to parse parameters, either from type 1 or not
        AppHttpRequestParametersParser requestParametersParser = new AppHttpRequestParametersParser();
        // The shared parser reads the URL the request has now, so a type 1 request yields the
        // parameters of the rebuilt query.
        requestParametersParser.setContextId(this.webContextIdentifier);
        requestParametersParser.setHandlerId(this.getParentHandler().getId());
        requestParametersParser.parseParameters(handledRequest);
        RequestParameters requestParameters = requestParametersParser.getRequestParameters();

        return requestParameters;
    }

    /**
     * Finds a sources group. Without srcGrpID, it first builds the selected authentication groups
     * handler by reflection, filters it to grpID and takes the sources group id of the first group
     * found. It then builds the selected sources groups handler filtered to that id and returns
     * its first group. A missing module map, blank class name, load, constructor or filter
     * failure, or empty result gives null.
     */
    public SourcesGroupData getSrcGrp4AuthGrp(String grpID, String srcGrpID) {
        SourcesGroupData srcGrp = null;
        AuthenticationGroupsHandler authenticationGroupsHandler = null;

        DataModuleMap selectedAuthenticationGroupsHandler = null;
        String className = null;
        if (srcGrpID == null || srcGrpID.isEmpty()) {

            try {
                selectedAuthenticationGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedAuthenticationGroupsMap();
            } catch (Exception e) {
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Fail while getting the Selected Authentication Groups Data Module Map: " + e.getMessage());
                MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
                return null;
            }
            if (selectedAuthenticationGroupsHandler == null) {
                return null;
            }
            className = selectedAuthenticationGroupsHandler.getClassName();
            if (className == null || className.trim().length() == 0) {
                return null;
            }
            AuthenticationGroupsData authenticationGroupsData = new AuthenticationGroupsData();
            Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;
            try {
                // Class.forName resolves the name with this class's loader. The handler needs a
                // public constructor taking AuthenticationGroupsData, and the list read afterwards
                // is the one that object holds after filter.
                authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>) Class.forName(className);
            } catch( ClassNotFoundException e ) {
                return null;
            }

            try {
                Class<?>[] intArgsClass = new Class[] {AuthenticationGroupsData.class};
                Object[] initHandlerParameters = new Object[] {authenticationGroupsData};
                Constructor<?> intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
                authenticationGroupsHandler =  (AuthenticationGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);
                authenticationGroupsHandler.setConfigurationParameters(selectedAuthenticationGroupsHandler.getConfigurationParameters());
                authenticationGroupsHandler.setParentWebContext(this.getParentWebContext());
                authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", grpID);
                authenticationGroupsHandler.filter();
            }
            catch (Exception e) {
                return null;
            }

            if (authenticationGroupsData==null || authenticationGroupsData.getAuthenticationGroupDataList().size() == 0) {
                return null;
            }

            AuthenticationGroupData authenticationGroup = (AuthenticationGroupData) authenticationGroupsData.getAuthenticationGroupDataList().get(0);
            if (authenticationGroup == null || authenticationGroup.getIdentifier() == null ) {
                return null;
            }

            srcGrpID = authenticationGroup.getSourcesGroupIdentifier();
        }

        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;
        SourcesGroupsHandler sourcesGroupsHandler = null;
        SourcesGroupsData sourcesGroups = null;

        try {
            selectedGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedSourcesGroupsMap();
        } catch (Exception e) {
            return null;
        }

        try {
            selectedSourcesHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedSourcesMap();
        } catch (Exception e) {
            return null;
        }

        if (selectedGroupsHandler == null) {
            return null;
        }
        if (selectedSourcesHandler == null) {
            return null;
        }

        className = selectedGroupsHandler.getClassName();

        if (className == null || className.trim().length() == 0) {
            return null;
        }

        sourcesGroups = new SourcesGroupsData();

        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;
        try {
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>) Class.forName(className);
        } catch( ClassNotFoundException e ) {
            return null;
        }

        try {
            // This handler needs a public constructor taking SourcesGroupsData and the selected
            // sources module map.
            Class<?>[] intArgsClass = new Class[] { SourcesGroupsData.class, DataModuleMap.class };
            Object[] initHandlerParameters = new Object[] { sourcesGroups, selectedSourcesHandler };
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
            sourcesGroupsHandler =  (SourcesGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);
            sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());
            sourcesGroupsHandler.setParentWebContext(this.getParentWebContext());
            sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", srcGrpID);
            sourcesGroupsHandler.filter();
        }
        catch (Exception e) {
            return null;
        }
        if (sourcesGroups.getGroups()==null || sourcesGroups.getGroups().size() == 0) {
            return null;
        }
        srcGrp = (SourcesGroupData) sourcesGroups.getGroups().get(0);
        return srcGrp;
    }

    /**
     * Builds and runs the configured RequestAuthenticationManager and, on success, records the
     * authenticated group in this module's web context authentication. Returns that
     * authentication, or null when the session, the module map, the manager or authenticate fails.
     * A success whose first group has no sources group id, or that leaves no group identifier,
     * also yields null. A newly created authentication is not stored in the session here;
     * verifyAuthentication does that.
     */
    @Override
    protected WebContextAuthentication authenticateRequest() {

        WebContextAuthentication webContextAuthentication = null;
        AuthenticationSubject authenticationSubject = new AuthenticationSubject();

        // verify if request is already associated with a session
        ClientSession requestClientSession = this.handledRequest.getSession();
        if( requestClientSession == null) {
            MuseProxy.log( 1, this, "[connection.id=" + this.parentRequestHandler.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] No Client Session for request in the authentication process.");
            return null;
        }

        DataModuleMap selectedAuthenticationGroupsHandler = null;
        //Return, if modules needed for this app ctx are not picked up successfully before
        try {
            selectedAuthenticationGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedAuthenticationGroupsMap();
        } catch (Exception e) {
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Fail while getting the Selected Authentication Groups Data Module Map: " + e.getMessage());
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
            return null;
        }

        if (selectedAuthenticationGroupsHandler == null) {
            return null;
        }

        //instantiate the configured request authentication manager
        Class<RequestAuthenticationManager> requestAuthenticationHandlerClass = null;
        boolean authenticated;
        String logUserID4Ses = null;
        try {

            // A new manager is built on every call, with a fresh SharedData and the seven
            // constructor arguments in this exact order. It is kept in the field, so
            // getRequestAuthenticationManager and the code below read the most recent one. A null
            // or unknown class name fails the authentication.
            requestAuthenticationHandlerClass = (Class<RequestAuthenticationManager>) Class.forName(this.requestAuthenticationManagerClassName);
            Class<?>[] intArgsClass = new Class[] {RequestParameters.class, Request.class, SharedData.class,
                                                   AuthenticationSubject.class, WebContext.class, WebModule.class,DataModuleMap.class};
            Object[] initHandlerParameters = new Object[] {this.requestParameters, this.handledRequest, new SharedData(),
                                                           authenticationSubject, this.getParentWebContext(), this, selectedAuthenticationGroupsHandler};
            Constructor<?> intArgsConstructor = requestAuthenticationHandlerClass.getConstructor(intArgsClass);
            this.requestAuthenticationManager = (RequestAuthenticationManager) intArgsConstructor.newInstance(initHandlerParameters);
            authenticated = false;

        } catch( Exception e ) {
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Fail while loading \"" + this.requestAuthenticationManagerClassName + "\" class: " + e.getMessage());
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));
            return null;
        }

        try {
            authenticated = this.requestAuthenticationManager.authenticate();

        } catch( Exception e) {
            MuseProxy.log( 1, this, "[connection.id=" + this.parentRequestHandler.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] Cannot Authenticate Request: " + e.getMessage());
            MuseProxy.log( 1, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier +  "] " + MuseProxyServerUtils.getStackTrace(e));

            return null;
        } finally {
            //identify the user for the session
            String logUserID = (String) this.handledRequest.getAttribute("logUserID");
            // The finally block runs for both outcomes, including when authenticate throws and
            // authenticated is still false, so every attempt is counted. The raw logUserID
            // attribute is kept for the session, and N/A is used in the statistics when it is
            // empty.
            logUserID4Ses = logUserID;

            if(logUserID == null || logUserID.isEmpty()) {
                logUserID = "N/A";
            }

            //log Authentication made & session setted
            if (authenticated) {
                MuseProxy.getStatistics().log(300, this, "393", this.handledRequest.getSession().getSessionID(), this.webContextIdentifier, this.handledRequest.getClient().getInetAddress().getHostAddress(), logUserID);
            } else {
                MuseProxy.getStatistics().log(300, this, "394", this.handledRequest.getSession().getSessionID(), this.webContextIdentifier, this.handledRequest.getClient().getInetAddress().getHostAddress(), logUserID);
            }
        }

        if(authenticated) {

            // fill structures
            AuthenticationGroupData authenticationGroup = (AuthenticationGroupData)this.requestAuthenticationManager.getAuthenticationGroupsData().getAuthenticationGroupDataList().get(0);

            // The first group of the manager's authentication groups data is taken as the
            // authenticated one. Without a sources group id nothing is recorded and null is
            // returned.
            String sourcesGroupIdentifier = authenticationGroup.getSourcesGroupIdentifier();
            if( sourcesGroupIdentifier != null) {

                // The groupID from the request wins; otherwise the authenticated group's
                // identifier is used and kept for the rest of the request.
                if( this.authenticationGroupIdentifier == null) {
                    this.authenticationGroupIdentifier = authenticationGroup.getIdentifier();
                }

                if( this.authenticationGroupIdentifier != null) {

                    // create web context authentication and add it to sessions authentications
                    // lock it to prevent other threads to create web context authentications
                    synchronized(requestClientSession.getWebContextsMetadata()) {
                        // For non-LO requests the usage data is saved per application and group
                        // code together with the request's cfgProps, and the locale is stored
                        // under appGrpCode. That stored locale is the one verifyAuthentication
                        // later restores for a default locale.
                        if(Boolean.valueOf((String) this.handledRequest.getAttribute("LO")).booleanValue() == false) {


                            int appCode = ((WebContextApplication) this.parentWebContext).getCode();
                            int grpCode = -1;
                            try{
                                grpCode = Integer.valueOf(this.authenticationGroupIdentifier);
                            } catch(NumberFormatException nfe){
                                grpCode = -1;
                            }

                            requestClientSession.saveData4Usage(appCode, grpCode, this.webContextIdentifier, logUserID4Ses, (Pair<String,String>[])(Pair<String,String>[])this.handledRequest.getAttribute("cfgProps"));

                            if (this.appGrpCode == null) {
                                this.appGrpCode = ClientSession.computeCode(appCode, grpCode);
                            }
                            if(this.getLocale()==null) {
                                this.setLocale(this.parentWebContext.getConfiguration().getLocale());
                                this.setDefaultLocale(true);
                            }
                            requestClientSession.setLocale(this.appGrpCode, this.getLocale());
                        }


                        // Inside the same lock, the module's existing authentication is reused, or
                        // a new one is created around a new empty subject.
                        webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( this);
                        if( webContextAuthentication == null) {
                            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication( this.webContextIdentifier, new ICESubject());
                        }
                    }

                    // lock web context authentication, to prevent other authentication thread to add new group
                    synchronized(webContextAuthentication) {
                        // Locking the authentication object serializes group additions. The holder
                        // is created once with the manager's useFirstAuthenticatedGroup flag, and
                        // each login adds a group flagged default when its identifier equals the
                        // manager's default group identifier.
                        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);
                        if(applicationAuthentications == null) {

                            //first authentication group
                            applicationAuthentications = new ApplicationAuthentications();

                            applicationAuthentications.setUseFirstAuthenticatedGroup(this.requestAuthenticationManager.getAuthenticationGroupsData().isUseFirstAuthenticatedGroup());

                            webContextAuthentication.getAuthenticationResult().setAuthenticationProperty(APPLICATION_AUTHENTICATIONS, applicationAuthentications);
                        }

                        //second...n'th authentication group
                        GroupAuthentication groupAuthentication = null;
                        String defaultAuthenticationGroupIdentifier = this.requestAuthenticationManager.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();
                        if(defaultAuthenticationGroupIdentifier != null && defaultAuthenticationGroupIdentifier.equals(this.authenticationGroupIdentifier)) {
                            groupAuthentication = new GroupAuthentication(true, this.authenticationGroupIdentifier, sourcesGroupIdentifier, authenticationSubject);
                        } else {
                            groupAuthentication = new GroupAuthentication(false, this.authenticationGroupIdentifier, sourcesGroupIdentifier, authenticationSubject);
                        }
                        applicationAuthentications.addGroupAuthentication(groupAuthentication);


                        //Copy the authentication subject properties into the session properties.
                        Hashtable<String, String> props = webContextAuthentication.getWebContextSessionProperties().getSessionProperties();
                        Map<String, Object> map = authenticationSubject.getProperties();
                        Set<Map.Entry<String, Object>> set = map.entrySet();

                        for (Map.Entry<String,Object> entry: set) {
                            props.put(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            }
        }

        return webContextAuthentication;
    }

    /**
     * registerMBean, unregisterMBean and the two MBean getters dereference this directly, while
     * its other readers catch the failure and give up, so it should be set before the module is
     * used.
     */
    public void setDataModulesHandlerElementData(DataModulesHandlerElementData dataModulesHandlerElementData) {
        this.dataModulesHandlerElementData =  dataModulesHandlerElementData;
    }

    /**
     * Resolved with Class.forName on every authentication; a null or unknown name makes
     * authenticateRequest return null.
     */
    public void setRequestAuthenticationManagerClassName(String requestAuthenticationManagerClassName) {
        this.requestAuthenticationManagerClassName = requestAuthenticationManagerClassName;
    }

    public String getRequestAuthenticationManagerClassName() {
        return this.requestAuthenticationManagerClassName;
    }

    /**
     * Only stored here and reported through getRequestSourceManagerClass.
     */
    public void setRequestSourceManagerClassName(String requestSourceManagerClassName) {
        this.requestSourceManagerClassName = requestSourceManagerClassName;
    }

    public String getRequestSourceManagerClassName() {
        return this.requestSourceManagerClassName;
    }

    /**
     * Null until authenticateRequest first builds a manager; afterwards it is the one from the
     * latest call on this module.
     */
    public RequestAuthenticationManager getRequestAuthenticationManager(){
        return this.requestAuthenticationManager;
    }

    public RequestParameters getRequestParameters() {
        return this.requestParameters;
    }

    @Override
    public Request getHandledRequest() {
        return this.handledRequest;
    }

    public DataModulesHandlerElementData getDataModulesHandlerElementData() {
        return this.dataModulesHandlerElementData;
    }

    /**
     * Implementation of "WebModuleApplicationMBean.registerMBean(String rootObjectName)" method. For details see WebModuleApplicationMBean javadoc.
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // The name is the root name plus ', name=' and the identifier, so root a:type=App and
        // identifier m1 give a:type=App, name=m1. unregisterMBean reuses it, so registration must
        // come first. The data modules register under this same name.
        this.mBeanRegistrationName = rootObjectName + ", name=" + this.getIdentifier();
        ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleApplicationMBean.mBeanInfo, this, this.mBeanRegistrationName);
        this.dataModulesHandlerElementData.getDataModulesData().registerMBean(mbeanServer, this.mBeanRegistrationName);
    }

    /**
     * Implementation of "WebModuleApplicationMBean.unregisterMBean()" method. For details see WebModuleApplicationMBean javadoc.
     */
    @Override
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);
        this.dataModulesHandlerElementData.getDataModulesData().unregisterMBean(mbeanServer);
    }

    /**
     * @see WebModuleApplicationMBean#getDataModulesHandlerClass()
     */
    @Override
    public String getDataModulesHandlerClass() {
        return this.getDataModulesHandlerElementData().getClassName();
    }

    /**
     * @see WebModuleApplicationMBean#getDataModulesHandlerClassConfigurationFile()
     */
    @Override
    public String getDataModulesHandlerClassConfigurationFile() {
        return (String)this.getDataModulesHandlerElementData().getConfigurationParameter("CONFIGURATION_FILE");
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getAuthenticationTimeoutAlertWindowDuration()
     */
    @Override
    public long getAuthenticationTimeoutAlertWindowDuration() {
        return this.authenticationTimeoutAlertWindowDuration;
    }

    /**
     * Plain setter, without the equality check and log of the MBean setter.
     */
    public void setAuthenticationTimeoutAlertWindowDurationLong(long authenticationTimeoutAlertWindowDuration) {
        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setAuthenticationTimeoutAlertWindowDuration(long)
     */
    @Override
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration) {

        // Setting the current value does nothing; a change is logged unless the previous value was
        // -1.
        long oldValue = this.getAuthenticationTimeoutAlertWindowDuration();
        if (oldValue == authenticationTimeoutAlertWindowDuration) {
            return;
        }

        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;

        if (oldValue != -1) {
            MuseProxy.log( 4, this, "[application.id=" + this.webContextIdentifier + "] The value for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowDuration + "\".");
        }
    }

    public AuthenticationTimeoutAlertWindowType getAuthenticationTimeoutAlertWindowTypeEnum() {
        return this.authenticationTimeoutAlertWindowType;
    }

    public void setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType) {
        this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
    }

    @Override
    public String getAuthenticationTimeoutAlertWindowType() {
        return this.authenticationTimeoutAlertWindowType.toString();
    }

    @Override
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType) {

        // Only exact enum constant names are accepted, case included; any other value throws and
        // keeps the old type. A change is logged unless the old value was empty.
        String oldValue = this.getAuthenticationTimeoutAlertWindowType();
        if (oldValue != null && oldValue.equals(authenticationTimeoutAlertWindowType)) {
            return;
        }

        try {
            AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowTypeEnum = AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowType);
            this.setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowTypeEnum);
        } catch (Exception e) {
            throw new RuntimeException("[application.id=" + this.webContextIdentifier + "] The value set for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property is not allowed.");
        }

        if (oldValue == null || oldValue.length() == 0) {
            return;
        }

        MuseProxy.log( 4, this, "[application.id=" + this.webContextIdentifier + "] The value for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowType + "\".");
    }

    @Override
    public String getRequestAuthenticationManagerClass() {
        return this.getRequestAuthenticationManagerClassName();
    }

    @Override
    public String getRequestSourceManagerClass() {
        return this.getRequestSourceManagerClassName();
    }

    /**
     * @return Returns the indexPageRelativePath.
     */
    @Override
    public String getIndexPageRelativePath() {
        return this.indexPageRelativePath;
    }

    /**
     * @param indexPageRelativePath The indexPageRelativePath to set.
     */
    public void setIndexPageRelativePath(String indexPageRelativePath) {
        this.indexPageRelativePath = indexPageRelativePath;
    }

    /**
     * @return Returns the interfaceOptionsConfigurationFile.
     */
    public String getInterfaceOptionsConfigurationFile() {
        return this.interfaceOptionsConfigurationFile;
    }

    /**
     * @param interfaceOptionsConfigurationFile The interfaceOptionsConfigurationFile to set.
     */
    public void setInterfaceOptionsConfigurationFile(String interfaceOptionsConfigurationFile) {
        this.interfaceOptionsConfigurationFile = interfaceOptionsConfigurationFile;
    }

    @Override
    public Map<String, String> getErrorStylesheetDefaultParameters() {

        // Every error page built with these parameters gets ROOT_PATH set to this module's root
        // path; callers add ERROR_STYLESHEET_LOCATION themselves.
        Map<String, String> customParameters = new HashMap<String, String>(1);

        customParameters.put("ROOT_PATH", this.getRootPath());

        return customParameters;
    }

    @Override
    protected boolean verifyMuseProxySerial() throws Exception {
        // Returns true when both the lifespan and the upgrade of the serial are valid. Otherwise a
        // 410 Gone reply is built and handed to the parent handler before false is returned, so on
        // false the request already has its reply.
        if( MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            return true;
        }

        Map<String, String> customParameters = this.getErrorStylesheetDefaultParameters();
        if( customParameters == null) {
            customParameters = new HashMap<String, String>();
        }
        customParameters.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));

        String resourceNotFound = MuseProxyServerUtils.escapeHTML(handledRequest.getURL());
        String messageKey = "APPLICATION_NOT_SERVED_SN";
        String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), messageKey, resourceNotFound,Constants.getProperty("PRODUCT_NAME"));

        this.reply = this.constructErrorReply(410, message, messageKey, customParameters);

        String errorMessage = "";
        if( MuseProxy.getMuseProxySerial().isLifeSpanValid() ==false) {
            errorMessage = "The Serial Number is out of its validity interval.";
        } else if( MuseProxy.getMuseProxySerial().isUpgradeValid() == false) {
            errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
        }

        MuseProxy.log( 1, this,  "[connection.id=" + this.getParentHandlerId() + "] " + errorMessage + " Returning a \"410 Gone\" response to Client.");

        this.getParentHandler().setReply(this.reply);
        markReplyForSending(this.reply);

        return false;
    }

    @Override
    public String getLogoutPageRelativePath() {
        return this.logoutPageRelativePath;
    }

    public void setLogoutPageRelativePath(String logoutPageRelativePath) {
        this.logoutPageRelativePath = logoutPageRelativePath;
    }

    @Override
    public String getProxyHost() {
        return this.proxyHost;
    }

    @Override
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public int getProxyPort() {
        return this.proxyPort;
    }

    @Override
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Read by process to decide the redirect of plain HTTP requests.
     */
    public boolean isEnforceHTTPS() {
        return this.enforceHTTPS;
    }

    public void setEnforceHTTPS(boolean enforceHTTPS) {
        this.enforceHTTPS = enforceHTTPS;
    }

    public boolean isHttpSchemeful() {
        return this.httpSchemeful;
    }

    public void setHttpSchemeful(boolean httpSchemeful) {
        this.httpSchemeful = httpSchemeful;
    }

    public void setExpiredLinkStop(boolean expiredLinkStop) {
        this.expiredLinkStop = expiredLinkStop;
    }

    public int getExpiredLinkStopStatus() {
        return this.expiredLinkStopStatus;
    }

    public void setExpiredLinkStopStatus(Integer expiredLinkStopStatus) {
        this.expiredLinkStopStatus = expiredLinkStopStatus;
    }

    public void setSessionMaxAge(long sessionMaxAge) {
        this.sessionMaxAge = sessionMaxAge;
    }
    @Override
    public String getProxyAuthorizationUserName() {
        return proxyAuthorizationUserName;
    }
    @Override
    public void setProxyAuthorizationUserName(String proxyAuthorizationUserName) {
        this.proxyAuthorizationUserName = proxyAuthorizationUserName;
    }
    @Override
    public String getProxyAuthorizationUserPassword() {
        return proxyAuthorizationUserPassword;
    }
    @Override
    public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword) {
        this.proxyAuthorizationUserPassword = proxyAuthorizationUserPassword;
    }

    /**
     * @see WebModuleApplicationMBean#getProxyAuthorizationScheme()
     */
    @Override
    public String getProxyAuthorizationScheme() {
        return proxyAuthorizationScheme;
    }

    /**
     * @see WebModuleApplicationMBean#setProxyAuthorizationScheme(String)
     */
    @Override
    public void setProxyAuthorizationScheme(String proxyAuthorizationScheme) {

        // null throws and blank falls back to Basic. Other values are matched ignoring case and
        // stored in the canonical spelling, so ' digest ' becomes Digest. Anything else throws and
        // keeps the previous scheme.
        if (proxyAuthorizationScheme == null) {
            throw new NullPointerException("The proxy authorization scheme value cannot be null.");
        }

        proxyAuthorizationScheme = proxyAuthorizationScheme.trim();
        if (proxyAuthorizationScheme.length() == 0) {
            this.proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();
            return;
        }

        String[] validAuthorizationSchemes = {
                AuthorizationScheme.Basic.toString(),
                AuthorizationScheme.Digest.toString()};

        boolean found = false;

        for(int i=0; i<validAuthorizationSchemes.length; i++) {

            String currentValidAuthorizationScheme  = validAuthorizationSchemes[i];
            if (currentValidAuthorizationScheme.equalsIgnoreCase(proxyAuthorizationScheme) == true) {
                found = true;
                this.proxyAuthorizationScheme = currentValidAuthorizationScheme;
                break;
            }
        }

        if (found == false) {
			throw new RuntimeException("Invalid value provided for the proxy authorization scheme. It must have one of the following values: \"Basic\" or \"Digest\" without quotes.");
        }
    }

    @Override
    public String getProxyPac() {
        return proxyPac;
    }
    @Override
    public void setProxyPac(String proxyPac) {
        this.proxyPac = proxyPac;
    }

    @Override
    public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout) {
        this.deleteClientSessionOnLogout = deleteClientSessionOnLogout;
    }

    @Override
    public boolean getDeleteClientSessionOnLogout() {
        return this.deleteClientSessionOnLogout;
    }


    /**
     * Null before the first update. A refresh installs a new map rather than editing this one, so
     * a caller keeps a stable snapshot.
     */
    public ConcurrentHashMap<String, String> getShortcutSources() {
        return this.shortcutSources;
    }

    public Queue<AbstractMap.SimpleEntry<String, String>> getRewritingPatterns() {
        return this.rewritingPatterns;
    }

    /**
     * Unlike the other tables, this cache is written by getShortcutSourceID. It is a synchronized
     * LRU map that each refresh replaces with an empty one.
     */
    public Map<String, String> getShortcutByPattern() {
        return this.shortcutByPattern;
    }

    /**
     * The redirect list read by the sources handler on the last refresh; null before one.
     */
    public List<Pair<String, List<IPRule>>> getIpRedirects() {
        return this.ipRedirects;
    }

    /**
     * Returns false only when the new timestamp hash equals the stored one, and a failed hash
     * computation or a missing stored hash forces a rebuild. When another thread holds the
     * semaphore, it returns true at once without waiting, as if a refresh had happened.
     */
    public boolean refreshShortcutSources() {
        if(!semaphore.tryAcquire()) {
            return true;
        }

        try {
            // compute the new signature
            byte[] newMD = computeSourcesHash();

            // check for discrepancies
            if (newMD != null && srcHash != null && MessageDigest.isEqual(newMD, srcHash)) {
                // do not update any structures
                return false;
            }

            //refresh the rewriting hash map
            updateShortcutSources();
            return true;
        } finally {
            semaphore.release();
        }

    }

    /**
     * MD5 over the last-modified times of the sources configuration file and of each identified
     * source's module configuration file, written as 8-byte longs in list order, so two sources
     * give 24 input bytes. Editing, adding, removing or reordering sources changes the digest, and
     * File.lastModified gives 0 for a missing file. Returns null when the module map, handler or
     * list is missing, or when anything throws.
     */
    public byte[] computeSourcesHash() {

        try {
            MessageDigest md = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] tmpSrcHash = null;

            md = MessageDigest.getInstance("MD5");
            List<SourceData> ls = null;

            DataModuleMap selectedSourcesHandler = getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
            if (selectedSourcesHandler == null) {
                return null;
            }

            SourcesData srcs = getSources(false, selectedSourcesHandler);
            if (srcs == null) {
                return null;
            }

            ls = srcs.getSourcesList();
            if (ls == null) {
                return null;
            }

            // add the sources timestamp
            if (md != null && selectedSourcesHandler != null) {
                // The configuration path may contain variables, which the parent web context
                // resolves before the file is read.
                File f = new File(getParentWebContext().resolveVariables((String)selectedSourcesHandler.getConfigurationParameters().get("CONFIGURATION_FILE")));
                dos.writeLong(f.lastModified());
            }

            for (SourceData currentSource: ls) {

                if (currentSource.getIdentifier() == null || md == null) {
                    continue;
                }

                // add source.conf timestamp
                File f = new File(currentSource.getModule().getConfigurationFilePath());
                dos.writeLong(f.lastModified());
            }
            dos.close();
            if (md == null) {
                return null;
            }

            // update the global md value
            tmpSrcHash = md.digest(baos.toByteArray());
            return tmpSrcHash;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds the selected sources handler by reflection around a new SourcesData that load fills.
     * readRedirects sets the REDIRECTS action parameter; updateShortcutSources passes true before
     * reading IP redirects, and the hash passes false. A blank class name gives null, and so does
     * any load failure, after logging it.
     */
    @SuppressWarnings("unchecked")
    private SourcesData getSources(boolean readRedirects, DataModuleMap selectedSourcesHandler) throws Exception  {
        String className = selectedSourcesHandler.getClassName();

        if (className == null || className.trim().length() == 0) {
        	return null;
        }
        SourcesData sources = new SourcesData();
        SourcesHandler sourcesHandler = null;
        Class<SourcesHandler> sourcesHandlerClass = null;

        try {
            sourcesHandlerClass = (Class<SourcesHandler>) Class.forName(className);

            Class<?>[] intArgsClass = new Class[] { SourcesData.class };
            Object[] initHandlerParameters = new Object[] { sources };
            Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
            sourcesHandler =  (SourcesHandler) intArgsConstructor.newInstance(initHandlerParameters);

            if (readRedirects) {
                sourcesHandler.getActionParameters().put("REDIRECTS", "true");
            }
            sourcesHandler.setConfigurationParameters(selectedSourcesHandler.getConfigurationParameters());
            sourcesHandler.setParentWebContext(this.parentWebContext);
            sourcesHandler.load();
            return sources;

        } catch (Exception e) {
            MuseProxy.log(1, this, "Sources Handler class '" + className + "' cannot be instantiated: " + e.getMessage());
        }
        return null;
    }

    /**
     * Rebuilds every lookup table into local copies and installs them in one synchronized block at
     * the end. An early return, such as a class loading failure, no module map or no sources,
     * leaves the old tables, hash and lastUpdate in place. The pattern cache always restarts
     * empty, holding at most 2048 entries with least recently used eviction.
     */
    public void updateShortcutSources() {

        ConcurrentHashMap<String, String> tmp = new ConcurrentHashMap<String, String>();
        Queue<AbstractMap.SimpleEntry<String, String>> tmpRwp = new ConcurrentLinkedQueue<AbstractMap.SimpleEntry<String,String>>();
        ConcurrentHashMap<String, MinConfig> tmpMinSrcCfg = new ConcurrentHashMap<String, MinConfig>();
        ConcurrentHashMap<String, String> tmpHostReplace = new ConcurrentHashMap<String, String>();
        ConcurrentHashMap<String, String> tmpHostFind = new ConcurrentHashMap<String, String>();
        List<Pair<String, List<IPRule>>> tmpRedirects = null;


        MessageDigest md = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] tmpSrcHash = null;

        try {
            // Without an MD5 implementation md stays null, so no hash is stored and the next
            // refresh rebuilds again.
            md = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
        }

        try {

            Class sourceConfigurationCls = null;
            Class sourceConfigurationHandlerCls = null;


            // The HTTP module configuration classes are loaded by name through the source modules
            // class loader and used only through reflection.
            ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();

            try {
                sourceConfigurationCls = classLoader.loadClass("com.soldetix.muse.proxy.application.sources.modules.impl.HttpModuleConfigurationData");
                sourceConfigurationHandlerCls = classLoader.loadClass("com.soldetix.muse.proxy.application.sources.modules.impl.HttpModuleConfigurationHandlerXml");
            } catch( ClassNotFoundException e ) {
                MuseProxy.log( 1, this, "HttpModuleConfigurationData or HttpModuleConfigurationHandlerXml class cannot be loaded:" + MuseProxyServerUtils.getStackTrace(e));
                return;
            }


            if(sourceConfigurationCls != null) {
                DataModuleMap selectedSourcesHandler = getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
                if (selectedSourcesHandler == null) {
                    return;
                }

                List<SourceData> ls = null;

                SourcesData srcs = getSources(true,selectedSourcesHandler);
                if (srcs == null) {
                    return;
                }

                ls = srcs.getSourcesList();
                if (ls == null) {
                    return;
                }

                tmpRedirects = srcs.getIpRedirects();

                // add the sources timestamp
                if (md != null && selectedSourcesHandler != null) {
                    File f = new File(getParentWebContext().resolveVariables((String)selectedSourcesHandler.getConfigurationParameters().get("CONFIGURATION_FILE")));
                    dos.writeLong(f.lastModified());
                }

                // For each source with an identifier, the module configuration is loaded through a
                // new handler (setParentWebContext, setConfigurationFilePath, load). Its url,
                // rewriting patterns, link-out flag, reuse byte, host mappings and dynamic host
                // flag are copied into a MinConfig. A failure is logged and skips only that
                // source, whose timestamp may already be in the hash.
                for (SourceData currentSource: ls) {
                    try {
                        if (currentSource.getIdentifier() == null) {
                            continue;
                        }

                        // add source.conf timestamp
                        if (md != null) {
                            File f = new File(currentSource.getModule().getConfigurationFilePath());
                            dos.writeLong(f.lastModified());
                        }

                        //instantiate a configuration and a configuration handler
                        Object sourceConfiguration = sourceConfigurationCls.newInstance();
                        Class<?>[] intArgsClass = new Class[] { sourceConfigurationCls };
                        Object[] initHandlerParameters = new Object[] { sourceConfiguration };
                        Constructor<?> intArgsConstructor = sourceConfigurationHandlerCls.getConstructor(intArgsClass);
                        Object sourceConfigurationHandler =  intArgsConstructor.newInstance(initHandlerParameters);

                        //set the parent web context in the Handler
                        Method m = sourceConfigurationHandlerCls.getMethod("setParentWebContext", new Class[] {WebContext.class});
                        m.invoke(sourceConfigurationHandler, new Object[] {parentWebContext});

                        //set the configuration file path
                        m = sourceConfigurationHandlerCls.getMethod("setConfigurationFilePath", new Class[] {String.class});
                        m.invoke(sourceConfigurationHandler, new Object[] {currentSource.getModule().getConfigurationFilePath()});

                        //load it
                        m = sourceConfigurationHandlerCls.getMethod("load");
                        m.invoke(sourceConfigurationHandler);

                        m = sourceConfigurationCls.getMethod("getUrl");
                        URL configURL = (URL) m.invoke(sourceConfiguration);

                        m = sourceConfigurationCls.getMethod("getRewritingPatterns");
                        String rwPatterns = (String)m.invoke(sourceConfiguration);

                        m = sourceConfigurationCls.getMethod("isLinkOut");
                        boolean linkout = (Boolean)m.invoke(sourceConfiguration);

                        m = sourceConfigurationCls.getMethod("getTryReuse");
                        byte reuse = (Byte)m.invoke(sourceConfiguration);

                        m = sourceConfigurationCls.getMethod("getHostMappings");
                        BidiMap<String, String> hostMappings = (BidiMap<String, String>)m.invoke(sourceConfiguration);

                        m = sourceConfigurationCls.getMethod("isDynHostMapping");
                        boolean dynHostMapping = (Boolean)m.invoke(sourceConfiguration);

                        MinConfig mCfg = new MinConfig();
                        if(configURL != null) {
                            mCfg.url = configURL;
                        }
                        mCfg.linkout = linkout;
                        mCfg.reuse = reuse;
                        mCfg.hostMappings = hostMappings;
                        mCfg.dynHostMapping = dynHostMapping;
                        tmpMinSrcCfg.put(currentSource.getIdentifier(), mCfg);

                        // The first source to use a replace value keeps it. A later source mapping
                        // the same replace value to another find value is reported on standard
                        // error and in the log and then ignored; an identical pair is ignored
                        // silently. The report keeps only what follows the first rwpm in the
                        // replace value, so x.rwpmabc is shown as abc.
                        if (hostMappings != null) {
                            Set<Map.Entry<String, String>> entries = hostMappings.entrySet();
                            for (Map.Entry<String, String> entry : entries) {
                                String replace = entry.getValue();
                                String find = entry.getKey();
                                String existentFind = tmpHostReplace.get(replace);
                                if (existentFind != null) {
                                    if (!find.equals(existentFind)) {
                                        if (replace == null) {
                                            replace = "";
                                        }
                                        int ind = replace
                                                .indexOf("rwpm");
                                        if (ind != -1) {
                                            replace = replace
                                                    .substring(ind
                                                            + "rwpm"
                                                            .length());
                                        }
                                        String err = "In application " + this.getIdentifier() + " the HOST_MAPPING find=\"" + find + "\" replace=\"" + replace + "\" from source " + currentSource.getIdentifier() + " conflicts with HOST_MAPPING find=\"" + existentFind + "\" replace=\"" + replace + "\" from other sources.";
                                        System.err.println(err);
                                        MuseProxy.log(1, this,err);
                                    }
                                } else {
                                    tmpHostReplace.put(replace, find);
                                    tmpHostFind.put(find, replace);
                                }
                            }
                        }

                        //add port to non-standard protocol ones
                        //also add only if not linkout or it is linkout but the rwp covers the complete host part
                        //(the check is done by replacing the host
                        if (configURL != null && configURL.getHost() != null
                                && (!linkout
                                    || (rwPatterns != null
                                    && MuseProxyUtils.matchRewritingPatterns("http://"
                                        + configURL.getHost(), rwPatterns, false, null))
                                    || (rwPatterns != null && MuseProxyUtils
                                    .matchRewritingPatterns(
                                        configURL.toString(),
                                        rwPatterns, false, null)))) {
                            int port = configURL.getPort();
                            String proto = configURL.getProtocol();

                            if (port != -1
                                    && ((!("http".equals(proto))) || port != 80)
                                    && ((!("https".equals(proto))) || port != 443)) {
                                tmp.putIfAbsent(proto + "://" + configURL.getHost()
                                        + ":" + port, currentSource.getIdentifier());
                            } else {
                                tmp.putIfAbsent(proto + "://" + configURL.getHost(),
                                        currentSource.getIdentifier());
                            }
                        }

                        // Patterns are queued in source list order, which is the order in which
                        // getShortcutSourceID tests them.
                        if(rwPatterns != null) {
                            tmpRwp.add(new AbstractMap.SimpleEntry<String,String>(currentSource.getIdentifier(), rwPatterns));
                        }
                    } catch (Exception e) {
                        MuseProxy.log( 1, this, "The \"" + currentSource.getModule().getConfigurationFilePath() + "\" configuration file cannot be loaded: " + MuseProxyServerUtils.getStackTrace(e));
                    }
                }
                 dos.close();
                //update the global md value
                if(md != null) {
                    // The digest input is laid out as in computeSourcesHash, so
                    // refreshShortcutSources can compare the two.
                    tmpSrcHash = md.digest(baos.toByteArray());
                }
            }

            synchronized (this) {
                this.shortcutSources = tmp;
                this.rewritingPatterns = tmpRwp;
                this.minSrcCfg = tmpMinSrcCfg;
                this.hostReplace = tmpHostReplace;
                this.hostFind = tmpHostFind;
                this.shortcutByPattern = Collections.synchronizedMap(new LRUMap<String, String>(2048));
                this.srcHash = tmpSrcHash;
                this.ipRedirects = tmpRedirects;
                this.lastUpdate = System.currentTimeMillis();
            }
        } catch (Exception e) {
            MuseProxy.log(1, this,"Failed to update shortcut URL mappings for application " + this.webContextIdentifier + ". Stack trace:" + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    /**
     * Tries the URL as given first. Only for an http or https URL on this proxy's own host, or a
     * subdomain of it, with the same effective port, does it then treat the URL as rewritten by
     * the proxy: it tries a type 2 unrewrite, then a type 3 one, and looks each result up again.
     * On a match, the unrewritten URL replaces the url request parameter. A malformed URL throws
     * from the first lookup, outside the try; later failures return the first result.
     */
    public String getShortcutSourceIDTryUR(String url) throws Exception {
        String sourceID = getShortcutSourceID(url);

        try {
	        if (sourceID != null ||
	            (!url.startsWith("http://") && !url.startsWith("https://")) ||
	            handledRequest == null) {
	            return sourceID;
	        }

	        String hostMPStr = handledRequest.getHeaderField("Host");
	        URL urlMP = new URL(MuseProxyServerUtils.getProtocolForRequest(handledRequest) + "://" + hostMPStr);
	        URL urlParam = new URL(url);

	        int portMP = urlMP.getPort();
	        int portParam = urlParam.getPort();

	        boolean condition =  false;

			//same host (or a subdomain of it) and the same effective port
	        String hostMP = urlMP.getHost();

	        if (urlMP.getHost().equals(urlParam.getHost()) || urlParam.getHost().endsWith("." + hostMP)) {
	        	if (portMP == portParam) {
	                condition = true;
	            } else if (portMP == -1 && (portParam == 80 && "http".equals(urlParam.getProtocol()) || portParam == 443 && "https".equals(urlParam.getProtocol()))) {
	                condition = true;
	            } else if(portParam == -1 && (portMP == 80 && "http".equals(urlMP.getProtocol()) || portMP == 443 && "https".equals(urlMP.getProtocol()))) {
	                condition = true;
	            }
	        }

	        if (condition == false) {
	            return sourceID;
	        }

	        //unrewrite url type2
	        Map<String, String> extractedMarkers = new HashMap<String, String>();
	        String result =
	            MuseProxyServerUtils.unrewriteURLFromType2(url, extractedMarkers,
	                                                       null);

	        // Type 2 counts only when both the session and the host markers are extracted. Its
	        // answer is then final even without a match, and type 3 is not tried.
	        if (extractedMarkers.containsKey(Constants.getProperty("MNM_SESSION_KEYWORD")) &&
	            extractedMarkers.containsKey(Constants.getProperty("MUSE_HOST_KEYWORD"))) {
	            //unrewrite was performed
	            sourceID = getShortcutSourceID( result);
	            if (sourceID != null) {
	                //a source was recognized and the unrewritten URL is saved into request
	                this.getRequestParameters().setParameter("url", result, true);
	            }

	            return sourceID;
	        }

	        //unrewrite url type3
	        extractedMarkers.clear();
	        extractedMarkers.put("rwpm", "");
	        result = MuseProxyServerUtils.unrewriteURLFromType3(url,
	                                                            extractedMarkers,
	                                                            null, hostMP);

	        // Type 3 counts only with a session marker and a non-blank host marker. A host
	        // starting with rwpm is first translated through hostReplace. If the URL is unchanged,
	        // the host without its port is looked up in the global dynamic host mapping and the
	        // first literal ://host is replaced, so ://rwpmx.proxy.example:443 becomes
	        // ://real.example:443 when rwpmx.proxy.example maps to real.example.
	        String host = (String)extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
	        if (extractedMarkers.containsKey(Constants.getProperty("MNM_SESSION_KEYWORD")) &&
	            host != null && host.trim().length()>0) {

	            //unrewrite was performed
	            if (host.startsWith("rwpm")) {
	                //instant mapping
	                String savedResult = result;
	                result = MuseProxyServerUtils.postMapHostGlobal(hostReplace, host,
	                                                              savedResult);
	                //fall back to the dynamic host mapping
	                if (savedResult.equals(result)) {
	                    int col = host.indexOf(':');
	                    String shortMuseHost = host;
	                    if (col != -1) {
	                        shortMuseHost = host.substring(0, col);
	                    }
	                    String realHost = MuseProxy.getDynHostMapping().get(shortMuseHost);
	                    if (realHost != null){
	                        result = result.replaceFirst("\\Q://" + shortMuseHost + "\\E",
	                                                     "://" + realHost);
	                    }
	                }
	            }
	            sourceID = getShortcutSourceID( result);
	            if (sourceID != null) {
	                //a source was recognized and the unrewritten URL is saved into request
	                this.getRequestParameters().setParameter("url", result, true);
	            }

	            return sourceID;
	        }

        } catch (Exception e) {
        }

        return sourceID;
    }

    /**
     * Per-source subset of the HTTP module configuration, kept in minSrcCfg and read through
     * getMinSrcCfg. updateShortcutSources fills the first five fields and leaves the expiry error
     * fields null.
     */
    public static class MinConfig implements Serializable {
        /**
         * default serial version uid
         */
        private static final long serialVersionUID = 1L;

        /**
         * Null when the source configuration has no URL.
         */
        public URL url;
        public boolean linkout;
        /**
         * Its entries also feed hostReplace and hostFind.
         */
        public BidiMap<String, String> hostMappings;
        public boolean dynHostMapping;
        public byte reuse;
        /**
         * The source's own EXPIRY_ERROR settings, in the form NavigationSession.xml gives them;
         * null keeps those of NavigationSession.xml.
         */
        public Map<String, String> expiryErrorPatterns;
        public Map<String, Pattern> expiryErrorHeaders;
        public String expiryErrorMessage;
    }

    public ConcurrentHashMap<String, MinConfig> getMinSrcCfg() {
        return minSrcCfg;
    }

    /**
     * Maps each host mapping replace value to its find value; null before the first update.
     */
    public Map<String, String> getHostReplace() {
        return hostReplace;
    }

    /**
     * The reverse of getHostReplace: each find value maps to its replace value.
     */
    public Map<String, String> getHostFind() {
        return hostFind;
    }

    /**
     * Identifies the source of the given URL by its host, then by the rewriting pattern cache,
     * then by the rewriting patterns of the sources.
     *
     * @param url
     * @return the source identifier or null if none matches
     */
    public String getShortcutSourceID(String url) throws Exception {

        //check shortcut URLs
        String sourceID = null;

        // Reads the volatile field once, so a refresh between the null check and the lookup cannot
        // swap the map.
        ConcurrentHashMap<String, String> shortcutSrc = shortcutSources;

        // A malformed URL throws MalformedURLException to the caller.
        URL newURL = new URL(url);
        String proto = newURL.getProtocol();
        int port = newURL.getPort();
        if (shortcutSrc != null) {

            String toSearch = proto + "://" + newURL.getHost();

            if (port != -1 && (!("http".equals(proto)) || (port != 80))
                   && (!("https".equals(proto)) || (port != 443))) {
                toSearch += ":" + port;
            }

            sourceID = shortcutSrc.get(toSearch);

            if (sourceID != null) {
                MuseProxy.getLog().log(4, this,
                                       "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url +
                                       "] with the sources URL value. It will be checked against the group.");
            }
        }
        //Check also in set of processed patterns

        if( sourceID == null && shortcutByPattern != null) {
            // Cache keys have no protocol, only host or host:port, so http and https URLs to the
            // same host share an entry.
            String toSearch = newURL.getHost();
            if( port != -1 && ((!("http".equals(proto)) ||(port != 80)) &&
                    (!("https".equals(proto)) || (port != 443))))
                toSearch += ":"+port;

            sourceID = shortcutByPattern.get(toSearch);
            if( sourceID != null ) {
                MuseProxy.getLog().log(4, this, "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url + "] with the rewriting pattern cache. It will be checked against the group.");
            }
        }

        //if still not found, check in all rewriting patterns
        if(sourceID == null && rewritingPatterns != null) {
            String pattern;
            AbstractMap.SimpleEntry<String, String> entry;

            // Patterns are tried in queue order and the first match wins. The hit is cached under
            // the host key, so later URLs on that host skip the scan, even when their path would
            // match another source's pattern.
            for(Iterator<AbstractMap.SimpleEntry<String, String>> iterator = rewritingPatterns.iterator(); iterator.hasNext();) {
                entry = iterator.next();
                pattern = entry.getValue();
                if(pattern != null && MuseProxyUtils.matchRewritingPatterns(url,pattern, true, null)) {
                    sourceID = entry.getKey();
                    MuseProxy.getLog().log(4, this, "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url + "] with its rewriting pattern [" + pattern + "]. It will be checked against the group.");
                    //add the pattern to shortcutByPattern so next time it will be found
                    if (shortcutByPattern != null) {
                        if( port != -1 && ((!("http".equals(proto)) ||(port != 80)) &&
                               (!("https".equals(proto)) || (port != 443))))
                            shortcutByPattern.put(newURL.getHost()+":"+port, sourceID);
                        else
                           shortcutByPattern.put(newURL.getHost(), sourceID);
                    }

                    break;
                }
            }
        }

        return sourceID;
     }


    public long getLastUpdate() {
        return this.lastUpdate;
    }

    /* (non-Javadoc)
     * @see com.soldetix.muse.proxy.handler.web.context.WebModule#constructHttpErrorReplyUsingFreemarker(int, java.lang.String, java.lang.String)
     */
    @Override
    protected Reply constructHttpErrorReplyUsingFreemarker(int status, String message, String messageKey) {
        // LO requests and the expired-application key use constructHttpError with only the error
        // stylesheet location; other errors use the inherited Freemarker path.
        Reply resReply = null;

        if (messageKey !="EXPIRED_APPLICATION_CONTEXT" && !Boolean.valueOf((String)this.handledRequest.getAttribute("LO")).booleanValue()) {
            resReply = super.constructHttpErrorReplyUsingFreemarker(status, message, messageKey);
        } else {
            HashMap<String,String> cParam = new HashMap<String,String>();
            cParam.put( "ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString( "ERROR_STYLESHEET_FILE"));
            resReply = this.constructHttpError(status, message, messageKey,cParam).getReplyWithContent();
        }

        // we should always serve something to the user, even if the error template is erroneous
        if( resReply == null) {
            resReply = new Reply();
            resReply.setStatusLine("HTTP/1.0 500 Internal Server Error");

            String content = ResourceBundleUtil.getLocalizedMessage(this.getLocale(), "ERROR_TEMPLATE_ERROR", status, messageKey, message);
            if (content == null || content.contentEquals("ERROR_TEMPLATE_ERROR")) {
                String aboutKey = "";
                if (messageKey != null && messageKey.isEmpty() == false) {
                    aboutKey = ", messageKey [" + messageKey + "]";
                }
                content = "An error with status [" + status + "]"
                                + aboutKey
                                + " and message [" + message
                                + "] has occured, but the error template is also erroneous or is missing.";
            }
            // the message is not trusted, so the content is escaped
            content = MuseProxyServerUtils.escapeHTML(content);
            content = "<html><body>" + content + "</body></html>";

            byte[] bc = null;

            try {
                bc = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bc = content.getBytes();
            }

            // Content-Length counts encoded bytes, not characters, so é adds 2.
            resReply.setHeaderField("Content-Length", bc.length);
            resReply.setContent(new ByteArrayInputStream(bc));
        }

        return resReply;
    }


    /**
     * Copies the request parameters into the Freemarker request, so that the URL
     * can be reexecuted by the client with the right URL encoding.
     */
    @Override
    protected void setupRequest4Error(FreemarkerRequest fmRequest) {

        Map<String, List<String>> postParameters = this.handledRequest.getPOSTParameters(false);
        Map<String, List<String>> getParameters = this.handledRequest.getGETParameters(false);
        fmRequest.setPOSTParameters(postParameters);
        fmRequest.setGETParameters(getParameters);
        // Redirect parameters are set only when an action is known and is not logout.
        // forceAuthentication is removed from them, so repeating the URL does not make
        // verifyAuthentication drop the session's group again.
        if( this.requestParameters != null) {
            Object action = requestParameters.getParameterFirstValue("action");
            if( action != null &&  (!((String)action).equals("logout")) ) {
                fmRequest.setRedirectParameters( this.requestParameters);
                fmRequest.getRedirectParameters().remove("forceAuthentication");
            }
        }
    }

    /**
     * Returns a 403 USAGE_LIMITS_EXCEEDED reply marked BAN=t for a suspended user, otherwise null.
     * Null, meaning allowed, is also returned when usage limits are off, for LO requests, without
     * an application identifier, without a user id saved in the session for this application, and
     * on any error.
     */
    protected Reply checkSuspendIfNecessary() {
        Reply reply = null;

        try {
            if (!Boolean.valueOf(MuseProxy.getOptions().getRawString("USAGE_LIMITS_ENABLED")).booleanValue()) {
                return null;
            }

            if( Boolean.valueOf((String)this.handledRequest.getAttribute("LO")).booleanValue() == true) {
                return null;
            }

            if (this.webContextIdentifier == null || this.webContextIdentifier.isEmpty()) {
                return null;
            }

            String logUserID = (String) this.handledRequest.getSession().getUserIDFromCtx(this.webContextIdentifier);

            if (logUserID == null) {
                return null;
            }

            SuspendedUsersManager suspendedUsersManager = MuseProxy.getSuspendedUsersManager();
            if (suspendedUsersManager != null && suspendedUsersManager.size() > 0) {
                 //there are suspended users - check if the given user is reported as being abusive
                if (suspendedUsersManager.isSuspended(this.webContextIdentifier, logUserID, true)) {
                    //its a suspended (abusive) user
                    //reject the request as if it were a request for resource
                    String messageKey = "USAGE_LIMITS_EXCEEDED";
                    String message = ResourceBundleUtil.getLocalizedMessage(this.getLocale(),messageKey);
                    reply = this.constructHttpErrorReplyUsingFreemarker(403, message, messageKey);
                    reply.setAttribute("BAN", "t");
                    MuseProxy.log(2, this, "[connection.id="
                            + this.getParentHandler().getId()
                            + "][application.id=" + this.webContextIdentifier
                            + "] ] Enforced usage limits for application "
                            + this.webContextIdentifier + ", userID "
                            + logUserID + " exceeded. Any source and "
                            + "navigation request and new sessions made by this "
                            + "user will be rejected until the ban period "
                            + "expires or the ban is removed by the "
                            + "administrator.");
                }
            }
        } catch (Throwable e) {
            return null;
        }

        return reply;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }

    /**
     * The locale is a single field of this module; process and verifyAuthentication change it
     * while a request is handled.
     */
    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public boolean isDefaultLocale() {
        return this.defaultLocale;
    }

    @Override
    public void setDefaultLocale(boolean defaultLocale) {
        this.defaultLocale = defaultLocale;
    }
    /**
     * Blank or null means never expired, and fewer than four characters means expired. A year is
     * completed to January 1st and a year-month to the 1st, so 2030 and 2030-06 become 2030-01-01
     * and 2030-06-01; lengths 5 or 6, such as 2030-6, fail to parse and count as expired. The date
     * is local midnight, so the expiry day itself already counts as expired. SimpleDateFormat is
     * lenient, so 2030-13-01 rolls over to 2031-01-01.
     */
    public static boolean isExpired(String expiry){
        if(expiry!=null && expiry.trim().length() != 0){

            expiry = expiry.trim();

            if (expiry.length() < 4) {
                 return true;
            }

            StringBuffer expiryBuffer = new StringBuffer(expiry);

            if (expiryBuffer.length() == 4) {
                expiryBuffer.append("-01");
            }
            if (expiryBuffer.length() == 7) {
                expiryBuffer.append("-01");
            }

            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date expiryDate = null;

            try {
                expiryDate = isoFormat.parse(expiryBuffer.toString());
            } catch (Exception e) {}

            if(expiryDate==null){
                return true;
            }
            long expiryInMillis = expiryDate.getTime();
            long currentDateInMillis = System.currentTimeMillis();
            if(expiryInMillis<currentDateInMillis){
                return true;
            }
            else {
                return false;
            }
        }else{
            return false;
        }
    }

    public static void main (String[] args) {
        try {
            URL testUrl = new URL("http://@<script>alert\\(1);.vendor.example");
            System.out.println(testUrl.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }
}
