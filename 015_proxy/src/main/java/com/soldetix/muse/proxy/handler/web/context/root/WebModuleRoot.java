/*
 * Builds the reply for each request reaching a web context's root module. Plain-HTTP requests are
 * redirected to HTTPS when the configuration calls for it. Otherwise the path is decoded, the
 * parameters are parsed, the "action" parameter is read and a reply is chosen. The choice depends
 * on the fileset type of the requested file or on the action (getResource, getDocument or none for
 * the index page). Authenticated content is served only after JAAS authentication succeeds and the
 * client session validates. The requestParameters, action and reply fields hold per-request state,
 * so process must run before constructReply and the handlers that read them.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.root.actions.impl.RootActionGetResource;
import com.soldetix.muse.proxy.handler.web.parameters.HttpRequestParametersParser;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParametersParser;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * MuseProxy Web Module:root
 *
 */
public class WebModuleRoot extends WebModule implements WebModuleRootMBean {
    /**
     * Object used to store request parameters.
     */
    RequestParameters requestParameters = null;

    /**
     * Name of jaas context.
     */
    private String jaasContext;

    /**
     * User group
     */
    private String jaasUserGroup;

    /**
     * Default JAAS user name
     */
    private String defaultJaasUserName = null;

    /**
     * Name of the request parameter which indicates if authentication must not be extended.
     */
    public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

    /**
     * Context identifier
     */
    private String webContextIdentifier = "";

    /**
     * Requested action.
     */
    String action = null;

    /**
     * MBean Registration name used for getting info related to current bean.
     */
    private String mBeanRegistrationName = null;

    /**
     * Creates the root web module for the given context.
     */
    public WebModuleRoot(WebContext parentContext) {
        super(parentContext);

        setWebModuleLoaderXml(new WebModuleRootLoaderXml(this));

        // Without a parent context the identifier stays empty, so log lines then show an empty
        // application id.
        if (parentContext != null) {
            this.webContextIdentifier = parentContext.getIdentifier();
        }
    }

    @Override
    protected void process() throws Exception {
        try {
            
            // Any failure while checking the redirect conditions falls through to normal
            // processing rather than producing an error reply.
            try {

                // The redirect needs three things: the request came over http; HTTPS is enforced,
                // or the plain port is disabled while the SSL port is enabled; and the request has
                // no APPLICATION_ROOT_PARAMETER attribute. Boolean.valueOf(null) is false, so a
                // missing option counts as disabled. For example, PORT_ENABLED=false with
                // SSL_PORT_ENABLED=true redirects.
                if ((MuseProxyServerUtils.getProtocolForRequest(handledRequest).equals("http")) && 
                        ( isEnforceHTTPS() || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")) && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))) && 
                        (String)handledRequest.getAttribute("APPLICATION_ROOT_PARAMETER") == null) {
                    
                    // The cookie ID is cleared from the request before the redirect reply is
                    // built.
                    CookieConfigProcessor.unsetCookieIDIfPresent(handledRequest);
                    reply = constructHttpsRedirectReply();
                    // The redirect is handed to the parent handler and queued here, and the return
                    // skips the send block at the end of the method.
                    getParentHandler().setReply(reply);
                    markReplyForSending(reply);
                    return;
                }    
                
            } catch (Throwable t) {
                //ignored; the request is processed normally below
            }
            

            // The order matters: the path is decoded first, then the parameters are parsed and the
            // action is read from them. constructReply and the action handlers read the
            // requestParameters and action fields set here.
            decodeRelativePath();
            requestParameters = parseParameters();
            action = (String) requestParameters.getParameterFirstValue("action");
            reply = constructReply();
        } catch (Throwable t) {
            // Any throwable raised while parsing or building the reply becomes a 500 reply. Its
            // text is the localized WMR_EXCEPTION message carrying the exception's message.
            int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            String exceptionErrorMessage = getCorrectedErrorMessage(t);
            String messageKey = "WMR_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, exceptionErrorMessage);
            reply = constructHttpErrorReplyUsingFreemarker(errorCode, message, messageKey);
        }

        // Only a non-null reply is handed to the parent handler and queued for sending.
        if (reply != null) {
            getParentHandler().setReply(reply);
            markReplyForSending(reply);
        }

    }

    /**
     * Builds the reply for the requested resource or action.
     */
    private Reply constructReply() {
        Reply reply = null;
        byte[] replyContent = null;
        boolean doNotExtendAuthenticationParameterValue = false;

        //remove the parameter doNotExtendAuthentication from GET parameters
        //if appears
        try {
            // When the GET parameter doNotExtendAuthentication is true, it is stripped from the
            // URL and the relative path is recomputed and decoded, so the file lookup does not see
            // it. The flag is kept so every later authentication check is told not to extend the
            // authentication.
            if (shouldNotExtendAuthentication(handledRequest)) {
                doNotExtendAuthenticationParameterValue = true;
                removeDoNotExtendAuthenticationRequestParameter(handledRequest);

                requestRelativePath = getURLFileRelativeToWebModuleRootPath(handledRequest.getPath());
                decodeRelativePath();
                //now handledRequest.getURL() does not have the doNotExtendAuthentication parameter
            }
        } catch (Throwable th) {
            // A failure while stripping the parameter is only logged at level 1, and the request
            // goes on with whatever path is set.
            String connectionId = "";
            Handler handler = handledRequest.getHandler();
            if (handler != null) {
                connectionId = handler.getId();
            }
            MuseProxy.log(1, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(th));
        }

        File resourceFile = null;
        boolean checked = false;
        WebContextFileSetType fileSetType = null;
        if (replyContent == null) {
            // The checked flag records that this lookup ran, so the not-found test below reuses
            // its result instead of looking the file up again.
            resourceFile = getResourceFile(requestRelativePath);
            checked = true;
            if (resourceFile != null) {
                // A fileset type is looked up only for a file that exists, so a null type means
                // either no file or a file outside every fileset.
                fileSetType = this.parentWebContext.getFileSetTypeForResource(requestRelativePath);
            }
        }

        // Public files are served at once with no authentication. Private files get a 404 so that
        // their existence is not revealed. Authenticated files and all other cases fall through.
        if ((resourceFile != null) && (fileSetType != null)) {
            if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {
                reply = constructTransparentReplyWFMError(resourceFile);
            } else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier + "] The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");

                //should be a 404 error
                reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(requestRelativePath));
            }
        }

        if (reply != null) {
            return reply;
        }

        // A missing file gives a 404 unless the URL is exactly the root path, with or without a
        // trailing slash, or the request carries parameters. With rootPath "/app", a missing
        // "/app/x.css" with no parameters gives a 404, while "/app?action=getDocument" goes on to
        // action handling.
        boolean foundResource = true;
        boolean notFound = false;
        if (checked) {
            notFound = resourceFile == null;
        } else {
            File resource = constructResourceFile(requestRelativePath);
            notFound = !isValidResourceFile(resource);
        }
        if (notFound) {

            String requestURL = handledRequest.getURL();

            // A null URL is treated as empty, so the comparisons below cannot throw; an empty URL
            // never equals the root path unless rootPath is empty.
            if (requestURL == null) {
                requestURL = "";
            }

            if (!(requestURL.equals(rootPath) || requestURL.equals(rootPath + "/"))) {
                Map<String, List<String>> parameters = handledRequest.getParameters(false);
                if ((parameters == null) || (parameters.size() == 0)) {
                    foundResource = false;
                }
            }
        }
        if (!foundResource) {
            reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
            return reply;
        }

        // For a found file in a fileset that is neither public nor private, authentication is
        // verified, extending it unless the client asked not to. The file is served only when its
        // type is AUTHENTICATED, authentication succeeded and the client session validates.
        if ((resourceFile != null) && (fileSetType != null)) {
            RequestHandlerAuthenticationResult resourceRequestHandlerAuthenticationResult = verifyRequestAuthentication(!doNotExtendAuthenticationParameterValue);
            if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && (RequestHandlerAuthenticationResult.SUCCESS == resourceRequestHandlerAuthenticationResult)) {
                //validate the client session
                try {
                    this.validateClientSession();
                } catch (MuseProxySerialLimitReachedException e) {
                    // Reaching the serial limit during session validation becomes a 404 and a
                    // level-1 log line, not an error reply.
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                    return reply;
                }

                reply = constructTransparentReplyWFMError(resourceFile);
                return reply;
            }
        }

        // The getResource action passes a null path, so handleGetResource reads the resourcePath
        // parameter. It also passes a null authentication result, so that method authenticates
        // only if the file needs it.
        if ((this.action != null) && ("getResource".equals(this.action))) {
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier + "] Handle \"getResource\" action.");
            reply = this.handleGetResource(null, !doNotExtendAuthenticationParameterValue, null, false);
            return reply;
        } else if ((this.action == null) && (this.requestRelativePath != null) && (!this.requestRelativePath.equals("/"))) {       
            reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
            return reply;
            
        }

        // Only root requests and actions other than getResource get here. Authentication is
        // verified once and the result is passed to the handlers so they do not verify it again.
        RequestHandlerAuthenticationResult requestHandlerAuthenticationResult = verifyRequestAuthentication(!doNotExtendAuthenticationParameterValue);

        if ((requestHandlerAuthenticationResult != null) && (RequestHandlerAuthenticationResult.SUCCESS.equals(requestHandlerAuthenticationResult))) {
            // validate only if authentication succeeded
            try {
                this.validateClientSession();
            } catch (MuseProxySerialLimitReachedException e) {
                MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                return reply;
            }
        }

        // The index page depends on authentication: a successful client gets "/index.html" and any
        // other gets "/static/index.html". Both are served with caching disabled.
        if (action == null) {
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] Handle \"getResource\" action.");
            if (requestHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS) {
                reply = this.handleGetResource(requestHandlerAuthenticationResult, !doNotExtendAuthenticationParameterValue, "/index.html", true);    
            } else {
                reply = this.handleGetResource(requestHandlerAuthenticationResult, !doNotExtendAuthenticationParameterValue, "/static/index.html", true);
            }
        } else if (action.equals("getDocument")) {
            // getDocument receives the authentication result already computed, which may be null
            // or a non-success value; the handler then decides whether to serve.
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] Handle \"getDocument\" action.");
            reply = this.handleGetDocument(requestHandlerAuthenticationResult, !doNotExtendAuthenticationParameterValue);
        } else {
            //action not defined
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] The action: \"" + action + "\" is not defined.");

            //should be a 404 error
            reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
        }

        return reply;
    }

    /**
     * Handles the <code>getResource</code> action
     *
     * @return a reply which should be sent to the client
     */
    private Reply handleGetResource(RequestHandlerAuthenticationResult requestHandlerAuthenticationResult, boolean extendAuthenticationIfNeeded, String resourceRelativePath, boolean disableCache) {
        // Checks run in order: the path comes from the argument or the resourcePath parameter; a
        // blank path gives 404; a missing file gives 404; a file outside any fileset gives 404.
        // After that, the file is served if public, hidden with 404 if private, and otherwise
        // served only after successful authentication.
        File resourceFile = null;
        WebContextFileSetType fileSetType = null;
        if (resourceRelativePath == null) {
            resourceRelativePath = (String) requestParameters.getParameterFirstValue("resourcePath");
        }
        if ((resourceRelativePath == null) || (resourceRelativePath.trim().length() == 0)) {
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        //the resource path contains the "root path/context root"
        resourceFile = getResourceFile(resourceRelativePath);
        // getResourceFile returns null for a path with no matching file, which is answered with a
        // 404 before any fileset or authentication check.
        if (resourceFile == null) {
            //resource not found - reply with response code 404
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }
        fileSetType = this.parentWebContext.getFileSetTypeForResource(resourceRelativePath);
        if (fileSetType == null) {
            //the file is not from a public or private or authenticated fileset - so should be a 404 error
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {
            try {
                // The action object is built per call with this module, the path, the resolved
                // file and the cache flag, and its reply is read only after run completes.
                RootActionGetResource rootActionGetResource = new RootActionGetResource(this, resourceRelativePath, resourceFile, disableCache);
                rootActionGetResource.run();
                reply = rootActionGetResource.getReply();
            } catch (Exception e) {
                // Any exception while retrieving a public resource is logged at level 4 with its
                // stack trace and answered with a 404.
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] Resource cannot be retrieved: " + e.getMessage());
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] " + MuseProxyServerUtils.getStackTrace(e));

                //should be a 404 error
                reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            }
            return reply;

        } else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier + "] The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");

            //should be a 404 error
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        //verify the authentication if not done yet
        if (requestHandlerAuthenticationResult == null) {
            requestHandlerAuthenticationResult = verifyRequestAuthentication(extendAuthenticationIfNeeded);
            if ((requestHandlerAuthenticationResult != null) && (RequestHandlerAuthenticationResult.SUCCESS.equals(requestHandlerAuthenticationResult))) {
                // validate only if authentication succeeded
                try {
                    this.validateClientSession();
                } catch (MuseProxySerialLimitReachedException e) {
                    // As in constructReply, reaching the serial limit is answered with a 404 for
                    // the full request URL.
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                    return reply;
                }
            }
        }

        // Any fileset type other than AUTHENTICATED, or any authentication result other than
        // SUCCESS, ends in a 404. An unauthenticated client therefore cannot tell that the file
        // exists.
        if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && (RequestHandlerAuthenticationResult.SUCCESS == requestHandlerAuthenticationResult)) {
            //execute action
            try {
                RootActionGetResource rootActionGetResource = new RootActionGetResource(this, resourceRelativePath, resourceFile, disableCache);
                rootActionGetResource.run();
                reply = rootActionGetResource.getReply();
            } catch (Exception e) {
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] Resource cannot be retrieved: " + e.getMessage());
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] " + MuseProxyServerUtils.getStackTrace(e));

                //should be a 404 error
                reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            }
        } else {
            //should be a 404 error
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
        }

        return reply;
    }

    /**
     * Handles the <code>getDocument</code> action
     *
     * @return a reply which should be sent to the client
     */
    private Reply handleGetDocument(RequestHandlerAuthenticationResult requestHandlerAuthenticationResult, boolean extendAuthenticationIfNeeded) {
        // The document name comes only from the resourcePath parameter; a null or blank value
        // gives a 404 at once.
        String resourceRelativePath = (String) requestParameters.getParameterFirstValue("resourcePath");
        if ((resourceRelativePath == null) || (resourceRelativePath.trim().length() == 0)) {
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        // Only the text after the last "/" is kept, so "a/b/guide.pdf" becomes "guide.pdf" and the
        // file is looked up directly inside the resolved ${MUSE_HOME}/proxy/doc directory. Other
        // separators are not stripped.
        if (resourceRelativePath.contains("/")) {
            resourceRelativePath = resourceRelativePath.substring(resourceRelativePath.lastIndexOf("/") + "/".length());
        }

        File resourceFile = new File(getParentWebContext().resolveVariables("${MUSE_HOME}/proxy/doc"), resourceRelativePath);

        // A missing file or a directory gives a 404 before any authentication is attempted.
        if ((!resourceFile.exists()) || (resourceFile.isDirectory())) {
            //resource not found - reply with response code 404
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        // Authentication runs here only when the caller passed no result. On success the client
        // session is validated, and reaching the serial limit gives a 404.
        if (requestHandlerAuthenticationResult == null) {
            requestHandlerAuthenticationResult = verifyRequestAuthentication(extendAuthenticationIfNeeded);
            if ((requestHandlerAuthenticationResult != null) && (RequestHandlerAuthenticationResult.SUCCESS.equals(requestHandlerAuthenticationResult))) {
                // validate only if authentication succeeded
                try {
                    this.validateClientSession();
                } catch (MuseProxySerialLimitReachedException e) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                    return reply;
                }
            }
        }

        // Documents go only to clients whose result is SUCCESS; null or any other result gives a
        // 404 and a level-1 log line.
        if (requestHandlerAuthenticationResult != RequestHandlerAuthenticationResult.SUCCESS) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "] The Client is not authenticated and the requested resource can be served only to authenticated clients. Returning a \"404 Not Found\" response to Client.");
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            return reply;
        }

        //the client is authenticated - continue...
        reply = constructTransparentReplyWFMError(resourceFile);
        return reply;
    }

    /**
     * Returns the parameters parsed by the current process call, or null before the first call.
     */
    public RequestParameters getRequestParameters() {
        return requestParameters;
    }

    private RequestParameters parseParameters() {
        // A new parser is created per request; parseParameters fills it from the handled request
        // before its parameters are read.
        RequestParametersParser requestParametersParser = new HttpRequestParametersParser();
        requestParametersParser.parseParameters(handledRequest);//init the parametersmap
        RequestParameters requestParameters = requestParametersParser.getRequestParameters();
        return requestParameters;
    }

    public void setJaasContext(String jaasContext) {
        this.jaasContext = jaasContext;
    }

    public void setJaasUserGroup(String jaasUserGroup) {
        this.jaasUserGroup = jaasUserGroup;
    }

    /**
     * Gets the default JAAS user name.
     *
     * @return the default JAAS user name.
     */
    @Override
    public String getDefaultJAASUserName() {
        return defaultJaasUserName;
    }

    /**
     * Sets the default JAAS user name.
     *
     * @param defaultJaasUserName the default JAAS user name value.
     */
    public void setDefaultJaasUserName(String defaultJaasUserName) {
        this.defaultJaasUserName = defaultJaasUserName;
    }

    public long getAuthenticationTimeout() {
        // Read from the parent context's configuration on each call rather than cached here.
        return getParentWebContext().getConfiguration().getAuthenticationTimeout();
    }

    @Override
    public Request getHandledRequest() {
        return handledRequest;
    }

    /**
     * Try to do the request authentication.
     */
    @Override
    protected WebContextAuthentication authenticateRequest() {
        // Builds a fresh Authenticator from the configured JAAS context and user group, the
        // client's address, the request port and a user name. Returns null when authentication
        // fails. On success it returns a WebContextAuthentication for this context's identifier
        // that wraps the subject and keeps the full result.
        WebContextAuthentication webContextAuthentication = null;

        String parentHandlerId = "";
        if (getParentHandler() != null) {
            parentHandlerId = getParentHandler().getId();
        }

        String requestJAASContext = this.jaasContext;
        // The client's address is passed as text, taken from the request's client connection.
        String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
        String requestUserGroup = this.jaasUserGroup;
        // The request port is converted to a string by concatenation, since the authenticator
        // takes it as text.
        String requestUserPort = "" + handledRequest.getPort();
        String requestUserName = null;

        // The user name is the configured default when non-empty, otherwise the JAAS context name.
        // For example, with no default and context "webctx" the user name is "webctx".
        if ((defaultJaasUserName != null) && (defaultJaasUserName.length() > 0)) {
            requestUserName = defaultJaasUserName;
        }

        if ((requestUserName == null) || (requestUserName.length() == 0)) {
            requestUserName = requestJAASContext;
        }

        Authenticator authenticator = new Authenticator();

        authenticator.setConnectionId(parentHandlerId);
        authenticator.setJaasContext(requestJAASContext);
        authenticator.setUserName(requestUserName);
        authenticator.setUserAddress(requestUserAddress);
        authenticator.setUserGroup(requestUserGroup);
        authenticator.setRemotePort(requestUserPort);

        AuthenticationResult authenticationResult = authenticator.authenticateUser();
        if (authenticationResult.isAuthenticated()) {

            // The subject is read from the AUTHENTICATION_PROPERTY_ICE_SUBJECT property of a
            // successful result and cast to ICESubject.
            ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");

            String webContextIdentifier = "";
            WebContext parentWebContext = this.getParentWebContext();
            // The context identifier falls back to empty when no parent context is set.
            if (parentWebContext != null) {
                webContextIdentifier = parentWebContext.getIdentifier();
            }
            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);
            webContextAuthentication.setAuthenticationResult(authenticationResult);
        }

        return webContextAuthentication;
    }

    /**
     * Finds the authentication extending properties value in the request GET
     * parameters...return false if the value does not exists or is not
     * parseable...
     *
     * @param request the request
     * @return true if authentication must not be extended...
     */
    private boolean shouldNotExtendAuthentication(Request request) {
        // Only GET parameters are consulted, and only the first value of the parameter counts.
        Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
        List<String> doNotExtendAuthenticationValues = requestGETParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);

        if ((doNotExtendAuthenticationValues != null) && (!doNotExtendAuthenticationValues.isEmpty())) {
            String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);
            if (doNotExtendAuthentication != null) {
                try {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE"
                    // gives true while "yes" or "1" give false.
                    return Boolean.parseBoolean(doNotExtendAuthentication);
                } catch (Exception ex) {
                    String connectionId = "";
                    Handler handler = request.getHandler();
                    if (handler != null) {
                        connectionId = handler.getId();
                    }
                    MuseProxy.log(1, this, "[connection.id=" + connectionId + "] Incorrect value for '" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "' parameter in URL: '" + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");
                    return false;
                }
            }
        }

        return false;
    }

    private void removeDoNotExtendAuthenticationRequestParameter(Request request) {

        String url = request.getURL();

        int first = 0;
        int last = 0;
        boolean immediatelyAfterQuestionMark = false;

        // The parameter is first looked for after an "&"; only if that fails is it looked for
        // directly after "?".
        String parameterSearched = "&" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";

        first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);

        if (first == -1) {
            parameterSearched = "?" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";

            first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);

            // In the "?" case the start moves past "?" and the search text drops the "?", so the
            // "?" itself stays in the URL while a later "&" is consumed.
            if (first != -1) {
                first += "?".length();
                parameterSearched = parameterSearched.substring("?".length());
                immediatelyAfterQuestionMark = true;
            }
        }

        if (first == -1) {
            return;
        }

        last = first + parameterSearched.length();

        // The value ends at the next "&" after the parameter name, or at the end of the URL when
        // there is none.
        last = MuseProxyServerUtils.indexOf(url, "&", last, false);

        if (last != -1) {
            if (immediatelyAfterQuestionMark) {
                last += "&".length();
            }

            // The parameter and its value are cut out up to the next "&". For
            // "/app?a=1&doNotExtendAuthentication=true&b=2" this gives "/app?a=1&b=2", and for
            // "/app?doNotExtendAuthentication=true&b=2" it gives "/app?b=2".
            url = url.substring(0, first) + url.substring(last);
        } else {
            if (immediatelyAfterQuestionMark) {
                // When the parameter is the only one after "?", the "?" is removed too, so
                // "/app?doNotExtendAuthentication=true" becomes "/app". As the last "&" parameter,
                // "/app?a=1&doNotExtendAuthentication=true" becomes "/app?a=1".
                first -= "?".length();
            }
            url = url.substring(0, first);
        }

        // The shortened URL is written back to the request so later reads of the URL no longer
        // contain the parameter.
        request.setURL(url);

    }

    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // The name is the root object name plus ",name=" and this module's identifier. It is kept
        // so unregisterMBean removes the same registration.
        mBeanRegistrationName = rootObjectName + ",name=" + getIdentifier();
        ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleRootMBean.mBeanInfo, this, mBeanRegistrationName);
    }

    @Override
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        // Uses the name stored by registerMBean, so registration must come first.
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
    }

    @Override
    public String getJAASContext() {
        return jaasContext;
    }

    @Override
    public String getJAASUserGroup() {
        return jaasUserGroup;
    }
    
    @Override
    protected boolean verifyMuseProxySerial() throws Exception {
        // Always reports the serial as verified for this module.
        return true;
    }
}
