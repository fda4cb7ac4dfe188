/*
 * Handles the administrator console's asynchronous requests and builds each reply from the shared
 * adminPageDocument. constructPage first checks the Content-Type: a multipart upload goes to the
 * license-install path, and anything else is dispatched on the first "action" parameter. The
 * actions refresh configuration, test shortcuts, encrypt or decrypt passwords, sign links with an
 * HMAC, evaluate regular expressions, look up IP locations, generate TOTP codes or render license
 * pages. Each branch appends result, MESSAGE or ERROR elements under the document root, and
 * branches that render HTML set pageContent through an admin stylesheet. When pageContent is still
 * null at the end, the document is sent as XML, so getPage gives meaningful bytes only after
 * constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.admin.UserPasswordEditor;
import com.soldetix.muse.admin.UserPasswordEntry;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.RemotePortsRefresher;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.util.PasswordsXmlManager;
import com.soldetix.muse.proxy.handler.web.context.administrator.request.MultipartRequest;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.parameters.AppHttpRequestParametersParser;
import com.soldetix.muse.proxy.update.Updater;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.location.IPLocationService;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Policy;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.aerogear.security.otp.Totp;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sun.security.provider.PolicyParser;

/**
 * Purpose: This is a CGI page for the Admin Web Interface
 */
public class AjaxReply extends WebModuleAdministratorPage{

    //the reply
    private Reply reply                             = null;
    // the page content
    private String pageContent                      = null;
    /**
     * Name given to the uploaded license file inside the tmp directory when the multipart part
     * carries no filename property, or an empty one.
     */
    private static final String DEFAULT_SERIAL_FILENAME    = "serial.properties";

    /**
     * Number of days before the serial number end date from which the expiry warning is shown.
     */
    public final static int EXPIRY_WARNING_DURATION_IN_DAYS = 90;

    // separator of the parameter names in the custom parameters order
    private static final String tokenSplitCustomParametersOrder = "::";

    /**
     * Constructor
     */
    public AjaxReply(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply){
        //super
        super(webModuleAdministrator, handledRequest);
        // Kept so every branch can set the Content-Type header on the same reply whose body is
        // later taken from getPage.
        this.reply = reply;
    }//end of constructor

    /**
     * Constructs the page.
     */
    @Override
    public void constructPage(){

        // Every branch appends its output directly under this root, so the XML returned to the
        // client, or fed to a stylesheet, is this one document with all nodes added during this
        // call.
        Element adminRootElement = adminPageDocument.getDocumentElement();

        // Every branch that writes message into the document assigns it first, so this initial
        // value never reaches the reply.
        String message = "<unavailable>";

        // The upload path and the action path are told apart by this header alone; a request
        // without a Content-Type header always falls through to the action dispatch below.
        String requestContentType = handledRequest.getHeaderField("Content-Type");

        // request for updating
        if(requestContentType != null && MuseProxyServerUtils.startsWith(requestContentType, "multipart/form-data", 0, false)){

            // Stays false unless the upload names the updateSerialPropertiesFile action and its
            // processing returns without throwing; a false value adds an "Invalid request." ERROR
            // before rendering.
            boolean requestProcessed = false;
            // This stylesheet is applied whether or not the upload was accepted, so errors from
            // this path are always returned as HTML rather than as raw XML.
            String multipartContentTypeStylesheet = "ProxyAdminAboutLicenseInformationUpdate.xsl";

            MultipartRequest multipartRequest = new MultipartRequest(handledRequest);

            try{
                // Reads and parses the whole POST body into named parts; a failure here or in the
                // processing below is caught by the Throwable handler, so the page still renders
                // with an error element.
                multipartRequest.readMultipartPOSTData();

                Map<String, MultipartRequest.MultipartRequestParameter> parameters = multipartRequest.getReadParameters();

                // Part names are matched exactly; a missing "action" part yields null and leaves
                // requestProcessed false.
                MultipartRequest.MultipartRequestParameter actionParameter = parameters.get("action");

                if(actionParameter != null && "updateSerialPropertiesFile".equals(actionParameter.getValue())){

                    // Appends error nodes or the license information to adminPageDocument and may
                    // set pageContent itself; that pageContent is replaced by the stylesheet
                    // applied after this block, which renders the same document with the nodes
                    // added here.
                    processLicenseUpdateMultipartRequest(handledRequest, parameters);

                    multipartContentTypeStylesheet = "ProxyAdminAboutLicenseInformationUpdate.xsl";

                    requestProcessed = true;
                }
            }catch(Throwable t){
                // Throwable rather than Exception is caught, so even errors thrown while parsing
                // the multipart body end in the invalid-request page instead of leaving
                // constructPage.
                MuseProxy.log(1, this, "Cannot process request: " + MuseProxyServerUtils.getStackTrace(t));
            }

            if(!requestProcessed){
                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "Invalid request."));
            }

            // Because pageContent is assigned here, the XML fallback at the end of constructPage
            // is skipped whenever the stylesheet call returns text.
            reply.setHeaderField("Content-Type", "text/html");
            pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, multipartContentTypeStylesheet, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        // request with actions
        }else{

            String action = null;

            // Only the first value of the action parameter is honoured; when it is missing or
            // empty, nothing is appended and the reply is the bare document serialized as XML.
            List<String> parameterValues = handledRequest.getParameter("action", true);

            if(parameterValues != null && !parameterValues.isEmpty()){
                action = parameterValues.get(0);
            }

            // Actions are compared with exact, case-sensitive equals; an unrecognised action
            // appends nothing, so the client receives the unchanged document as text/xml.
            if (action != null){

                if (action.equals("getVersion")){

                    String name = null;

                    parameterValues = handledRequest.getParameter("name", true);

                    if(parameterValues != null && !parameterValues.isEmpty()){
                        name = parameterValues.get(0);
                    }

                    // A missing or empty name skips the version lookup, and the reply then carries
                    // neither a version nor an ERROR element.
                    if((name != null) && (name.length() > 0)){

                        // The name must identify an updater known to the updates manager, because
                        // the returned updater is used directly in the next call.
                        Updater updater = MuseProxy.getUpdatesManager().getUpdater(name);

                        StringBuilder errorBuilder = new StringBuilder();

                        // getGlobalPackageVersion reports failure by returning null and writing
                        // the reason into errorBuilder, which is why the builder exists before the
                        // call.
                        message = updater.getGlobalPackageVersion(errorBuilder);

                        if(message == null){
                            // Here the "ERR: " prefix stays in the ERROR text, e.g. a reason
                            // "timeout" becomes "ERR: timeout"; the proxy PAC branch below strips
                            // the same prefix instead.
                            message = "ERR: " + errorBuilder.toString();
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", message));
                        }else{
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TARGET_REWRITING_PROXY_VERSION", message));
                        }
                    }
                }else if(action.equals("getAuthenticationTimeout")){
                    // nothing to add for this action
                }else if(action.equals("generateAuthenticationToken")){
                    // Each call creates a new token through the manager's factory; nothing is read
                    // from the request for this action.
                    AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();

                    // The value from getTokenValue(false) is returned as the text of
                    // AUTHENTICATION_TOKEN.
                    adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(false)));
                }else if(action.equals("deleteAuthenticationToken")){

                    List<String> authenticationTokenIdParameters = handledRequest.getParameter("authenticationTokenId", true);

                    // Without an authenticationTokenId parameter nothing is removed and no element
                    // is appended, so the reply carries no AUTHENTICATION_TOKEN at all.
                    if(authenticationTokenIdParameters != null && !authenticationTokenIdParameters.isEmpty()){
                        String authenticationTokenId = authenticationTokenIdParameters.get(0);

                        MuseProxy.getAuthenticationTokensManager().removeAuthenticationToken(authenticationTokenId);

                        // An empty AUTHENTICATION_TOKEN element is appended once
                        // removeAuthenticationToken returns, which signals completion to the
                        // client.
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", ""));
                    }
                }else if(action.equals("proxyPACCacheClean")){
                    // Reset so that the null check below reflects only this branch; both the try
                    // and the catch path assign it, so a MESSAGE element is always produced here.
                    message = null;

                    try{
                        MuseProxy.getProxyPACInterpreter().cacheClean();
                        // Success is assumed when cacheClean returns without throwing; any
                        // Exception from it is turned into the error text below.
                        message = "The Proxy PAC Cache was cleaned.";
                    }catch(Exception e){
                        message = "ERR: The Proxy PAC Cache was not cleaned.";
                    }

                    if(message != null){
                        String type = null;

                        // The outcome travels inside the text as an "ERR: " prefix and is decoded
                        // here into a type attribute, e.g. "ERR: The Proxy PAC Cache was not
                        // cleaned." becomes the text "The Proxy PAC Cache was not cleaned." with
                        // type="error".
                        if(message.startsWith("ERR: ")){
                            message = message.substring("ERR: ".length());
                            type    = "error";
                        }else{
                            type    = "info";
                        }

                        Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);

                        // createXmlNode is typed to return a Node, so the instanceof test guards
                        // the cast before the type attribute is set; every MESSAGE-producing
                        // action below repeats this pattern.
                        if(type != null && messageNode instanceof Element){
                            ((Element)messageNode).setAttribute("type", type);
                        }

                        adminRootElement.appendChild(messageNode);
                    }
                }
                else if (action.equals("refreshApplications")) {
                    message = null;

                    // A false return from refreshApplicationsNow and a thrown exception lead to
                    // the same error message; only the exception case writes a stack trace to the
                    // log.
                    boolean successfulRefreshAction = false;
                    //refreshing the applications
                    try{
                        // The handler that owns the refresh operations is reached through the
                        // administrator module's parent web context; the cast requires that parent
                        // handler to be a RequestHandlerWeb, and a ClassCastException lands in the
                        // catch.
                        RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                        successfulRefreshAction = requestHandler.refreshApplicationsNow();

                    }catch(Exception e){
                        MuseProxy.log(1, this, "Applications refresh action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                        successfulRefreshAction = false;
                    }

                    //clear the resource bundle cache
                    ResourceBundleUtil.clearCache();

                    String type = null;

                    // The resource bundle cache above is cleared whatever the refresh result, so
                    // bundles are reloaded on next use even after a failed refresh.
                    if(successfulRefreshAction){
                        message = "The Applications were refreshed successfully.";
                        type    = "info";
                    }else{
                        message = "Applications refresh action has failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);

                }
                else if (action.equals("updateShortcuts")) {
                    String appID = null;
                    message      = null;

                    boolean successfulRefreshAction = false;
                    //get the application ID
                    List<String> appIDList = handledRequest.getParameter("appID", true);
                    if(appIDList != null && !appIDList.isEmpty()){
                        appID = appIDList.get(0);
                        // A blank appID becomes null, refreshShortcutsNow receives null, and the
                        // success text then reports that all the applications were updated.
                        if (appID != null && appID.trim().length() == 0) appID = null;
                    }//end of if

                    //refreshing the shortcut URL
                    String msgDetails = null;
                    try{
                        RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                        // The optional appID is passed straight through; the handler's boolean
                        // result decides the message type.
                        successfulRefreshAction = requestHandler.refreshShortcutsNow(appID);

                    }catch(Exception e){
                        MuseProxy.log(1, this, "Update Shortcuts action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                        // An exception message, when present, is kept so the error text can carry
                        // it, e.g. "Shortcut URLs update action has failed: [x]. See the log files
                        // for more details."
                        if (e.getMessage() != null) msgDetails = e.getMessage();
                        successfulRefreshAction = false;

                    }//end try - catch

                    String type = null;

                    if(successfulRefreshAction){
                        // Worked example: appID "app1" gives "...updated successfully for the
                        // application: app1.", while a null appID gives "...for all the
                        // applications."
                        message = "The Shortcut URL mappings were updated successfully for " + (appID == null ? "all the applications." : "the application: " + appID + ".");
                        type    = "info";
                    }else{
                        message = "Shortcut URLs update action has failed" + (msgDetails != null ? ": [" + msgDetails + "]" : "") + ". See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);
                }
                else if (action.equals("testShortcut")) {
                    // A shortcut can be identified in two ways: from an entry point URL (epURL),
                    // from which appID, groupID and url are derived, or from those three
                    // parameters given directly; srcGroupID is read in both cases.
                    String epURL   = null;
                    String appID   = null;
                    String groupID = null;
                    String srcGroupID = null;
                    String url     = null;
                    String errorMessage = null;
                    String sourceID      = null;
                    String explicitSourceID = null;

                    //get the entry point url
                    List<String> epURLList = handledRequest.getParameter("epURL", true);
                    if(epURLList != null && !epURLList.isEmpty()){
                        epURL = epURLList.get(0);
                        // Text parameters in this action are trimmed only for the emptiness test:
                        // a whitespace-only value becomes null, while a non-blank value keeps its
                        // surrounding spaces.
                        if (epURL != null && epURL.trim().length() == 0) epURL = null;
                    }//end of if

                    //get the source group id
                    List<String> srcGroupIDList = handledRequest.getParameter("srcGroupID", true);
                    if(srcGroupIDList != null && !srcGroupIDList.isEmpty()){
                        srcGroupID = srcGroupIDList.get(0);
                        // A non-null srcGroupID makes the availability check below use the source
                        // group, and it is echoed back as SRC_GROUP_ID instead of GROUP_ID.
                        if (srcGroupID != null && srcGroupID.trim().length() == 0) srcGroupID = null;
                    }//end of if

                    // if no entry point provided, get appID, url, groupID
                    if(epURL == null){
                        //get the application ID
                        List<String> appIDList = handledRequest.getParameter("appID", true);
                        // These three direct parameters are read only when no entry point URL was
                        // given; an entry point URL always takes precedence over them.
                        if(appIDList != null && !appIDList.isEmpty()){
                            appID = appIDList.get(0);
                            if (appID != null && appID.trim().length() == 0) appID = null;
                        }//end of if

                        //get the group ID
                        List<String> groupIDList = handledRequest.getParameter("groupID", true);
                        if(groupIDList != null && !groupIDList.isEmpty()){
                            groupID = groupIDList.get(0);
                            if (groupID != null && groupID.trim().length() == 0) groupID = null;
                        }//end of if

                        //get the url
                        List<String> urlList = handledRequest.getParameter("url", true);
                        if(urlList != null && !urlList.isEmpty()){
                            url = urlList.get(0);
                            if (url != null && url.trim().length() == 0) url = null;
                        }//end of if
                    } else {
                        //entry point extract appID, url, groupID if needed
                        Request req = handledRequest.clone();
                        // The clone keeps the handled admin request untouched while its URL, local
                        // address and Host header are rewritten to look like a request to the
                        // entry point.
                        req.setURL(epURL);

                        //the cloned request is pointed at the entry point host so that the appID, the
                        //authentication group and the target url can be read from it
                        try{
                            // A malformed URL or an unresolvable host is silently ignored, leaving
                            // the clone with the admin request's original address and Host header,
                            // so the lookups below still run on it.
                            URL tmpURL       = new URL(epURL);
                            String host      = tmpURL.getHost();
                            // getByName resolves a host name through DNS and only parses a literal
                            // IP address.
                            InetAddress localServerIpAddress = InetAddress.getByName(host);
                            req.setLocalServerIpAddress(localServerIpAddress);
                            int port         = tmpURL.getPort();
                            req.setHeaderField("HOST", host + (port != -1 ? ":"+port : ""));
                        }catch(MalformedURLException ignored){
                        }catch (UnknownHostException ignored) {
                        }

                        //get the appID
                        try {
                            RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                            // The application is resolved from the cloned request the same way the
                            // handler resolves it for any incoming request.
                            appID = requestHandler.getAppID(req);

                            //create an application request parameter parser starting from applications request parameters
                            AppHttpRequestParametersParser appRPP = new AppHttpRequestParametersParser();
                            // The parser reads the entry point's own request parameters, from
                            // which groupID, url (or qurl) and an optional explicit sourceID are
                            // then taken.
                            appRPP.parseParameters(req);

                            //get the group id
                            groupID = (String)appRPP.getRequestParameters().getParameterFirstValue("groupID");

                            //get the url
                            url   = (String)appRPP.getRequestParameters().getParameterFirstValue("url");
                            // qurl is consulted only when url is absent, so a URL carrying both
                            // uses url.
                            if (url==null) {
                              url = (String)appRPP.getRequestParameters().getParameterFirstValue("qurl");
                            }

                            //get the explicit source ID, if any, which is received in the request params
                            explicitSourceID = (String)appRPP.getRequestParameters().getParameterFirstValue("sourceID");
                        } catch (Exception e) {
                            MuseProxy.log(1, this, "Test Shortcuts action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                            // The exception message is preferred for the user-facing text; a null
                            // message falls back to pointing at the log files.
                            if (e.getMessage() != null) errorMessage = "Test Shortcuts action has failed: " + e.getMessage();
                            else errorMessage = "Test Shortcuts action has failed. See the log files for more details.";
                        }
                    }

                    //continuing with the actual test
                    if (appID != null && url != null){

                        // The shortcut test runs only when both appID and url are known; the else
                        // branches below report which input could not be obtained.
                        RequestHandlerWeb.SourceAndGroup response = null;

                        try{
                            RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                            // explicitSourceID is set only on the entry point path, so with direct
                            // parameters it is always null here.
                            response = requestHandler.getShortcutSourceID(appID, url, groupID, srcGroupID, explicitSourceID);
                            sourceID = response.sourceID;

                            // A sourceID that is found but not available yields an error naming
                            // the group it was checked against: the source group when one was
                            // given, otherwise the authentication group, otherwise the default
                            // group.
                            if (sourceID != null && !response.available) {
                                if (srcGroupID !=null && !srcGroupID.isEmpty()){
                                    errorMessage = "The sourceID " + sourceID + " does not pertain to the source group with ID " + srcGroupID + ".";
                                }else {
                                    if (groupID == null ) {
                                        errorMessage = "The sourceID " + sourceID + " does not pertain to the default groupID.";
                                    }else {
                                        errorMessage = "The sourceID " + sourceID + " does not pertain to the authentication group with ID " + groupID + ".";
                                    }
                                }
                            }

                        } catch (Exception e) {
                            MuseProxy.log(1, this, "Test Shortcuts action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                            if (e.getMessage() != null) errorMessage = "Test Shortcuts action has failed: " + e.getMessage();
                            else errorMessage = "Test Shortcuts action has failed. See the log files for more details.";
                        }//end try - catch

                        // The explicit-sourceID notice is put in front of any existing error so
                        // both reach the single ERROR element, e.g. "An explicit sourceID, s1, was
                        // provided and this one will be used. The sourceID s1 does not pertain to
                        // ...".
                        if (explicitSourceID != null) {
                            String msg = "An explicit sourceID, " + explicitSourceID + ", was provided and this one will be used.";

                            if (errorMessage != null) errorMessage = msg + " " + errorMessage;
                            else errorMessage = msg;
                        }

                    } else if (epURL != null) {
                        // Reached on the entry point path when appID or url stayed null; this
                        // assignment replaces any error text set while reading the entry point.
                        errorMessage = "Application or source url could not be identified from the entry point url provided.";
                    } else {
                        // Direct-parameter mode needs both appID and url; groupID and srcGroupID
                        // are optional.
                        errorMessage = "Please provide both application and url parameters.";
                    }

                    // At most one ERROR comes from errorMessage; each later ERROR element is added
                    // only while errorMessage is null.
                    if (errorMessage != null) {
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    }


                    // Only the entry point path echoes the derived values, appending an empty
                    // element when a value is missing so each field always has an element.
                    if (epURL != null) {
                        if (appID != null) {
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", appID));
                        } else {
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", ""));
                            if (errorMessage == null) adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "No Application could be identified."));
                        }

                        if (url != null) {
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "URL", url));
                        } else {
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "URL", ""));
                            if (errorMessage == null) adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "No URL parameter could be identified."));
                        }

                        // SRC_GROUP_ID takes the place of GROUP_ID when a source group was given;
                        // otherwise an empty GROUP_ID together with a found sourceID adds a note,
                        // under the ERROR tag, that the default authentication group is used.
                        if (srcGroupID != null){
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SRC_GROUP_ID",srcGroupID));
                        }else{
                            if (groupID != null) {
                                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GROUP_ID", groupID));
                            } else {
                                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GROUP_ID", ""));

                                if (sourceID != null && errorMessage == null) {
                                    adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The default authentication groupID is used."));
                                }
                            }
                        }

                    }

                    // SOURCE_ID is emitted in both input modes, empty when the test produced no
                    // sourceID.
                    if (sourceID != null) {
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SOURCE_ID", sourceID));
                    } else {
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SOURCE_ID", ""));
                        if(errorMessage == null) adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "No sourceID could be identified."));
                    }
                }

                else if (action.equals("refreshCHH")) {
                    message = null;

                    boolean successfulRefreshCHH = false;
                    //refreshing the custom http headers
                    try{
                        RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                        // Reloads only the custom HTTP headers; unlike the applications and
                        // non-applications refreshes, this branch leaves the resource bundle cache
                        // alone.
                        successfulRefreshCHH = requestHandler.refreshCHHNow();

                    }catch(Exception e){
                        MuseProxy.log(1, this, "Custom HTTP Headers refresh action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                        successfulRefreshCHH = false;
                    }

                    String type = null;

                    if(successfulRefreshCHH){
                        message = "Custom HTTP Headers from WebContexts.xml were reloaded successfully.";
                        type    = "info";
                    }else{
                        message = "Custom HTTP Headers refresh action has failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);
                }

                else if (action.equals("refreshNonApps")) {
                    message = null;

                    boolean successfulRefreshNonAppsAction = false;
                    //refreshing the non-application web contexts
                    try{
                        RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                        // Handled like the applications refresh: the boolean result or a caught
                        // exception decides the message type, and the resource bundle cache is
                        // cleared either way.
                        successfulRefreshNonAppsAction = requestHandler.refreshNonAppsNow();
                    }catch(Exception e){
                        MuseProxy.log(1, this, "Non-application Web Contexts refresh action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                        successfulRefreshNonAppsAction = false;
                    }//end try - catch

                    //clear the resource bundle cache
                    ResourceBundleUtil.clearCache();

                    String type = null;

                    if(successfulRefreshNonAppsAction){
                        message = "The non-applications Web Contexts were refreshed successfully.";
                        type    = "info";
                    }else{
                        message = "Non-application Web Contexts refresh action has failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);
                }

                else if (action.equals("refreshConfig")) {
                    message = null;

                    boolean successfulRefreshConfig = false;

                    // refreshing the original configuration
                    try{
                        RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();

                        // Only the configuration refresh result decides the reported outcome.
                        successfulRefreshConfig = requestHandler.refreshConfigNow();

                    }catch(Exception e){
                        MuseProxy.log(1, this, "Main configuration refresh action has failed:" + MuseProxyServerUtils.getStackTrace(e));
                        successfulRefreshConfig = false;
                    }

                    //clear the resource bundle cache
                    ResourceBundleUtil.clearCache();

                    try{
                        // Remote ports are reloaded whatever the configuration refresh returned; a
                        // failure here is only logged and does not change the message sent back.
                        RemotePortsRefresher.getInstance().load(null);
                    }catch(Exception e){
                        MuseProxy.log(1, this, "Refreshing remote ports failed:" + MuseProxyServerUtils.getStackTrace(e));
                    }

                    String type = null;

                    if(successfulRefreshConfig){
                        message = "Main configuration elements permitting refresh were reloaded successfully.";
                        type    = "info";
                    }else{
                        message = "Main configuration refresh action has failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);
                }

                else if (action.equals("refreshClassLoader")) {
                    message = null;

                    String classpathID = null;

                    boolean successfulRefreshClassLoader = false;

                    //get the classpathID
                    List<String> classpathIDList = handledRequest.getParameter("classpathID", true);
                    // A blank classpathID becomes null and selects the no-argument refresh instead
                    // of the refresh of one classpath.
                    if(classpathIDList != null && !classpathIDList.isEmpty()){
                        classpathID = classpathIDList.get(0);
                        if (classpathID != null && classpathID.trim().length() == 0) classpathID = null;
                    }//end of if

                    try{
                        if (classpathID != null) {
                            MuseProxy.getClassLoaderManager().refresh(classpathID);
                        } else {
                            MuseProxy.getClassLoaderManager().refresh();
                        }//end - if

                        // Neither refresh call returns a result, so success means only that the
                        // call returned without throwing.
                        successfulRefreshClassLoader = true;
                    }catch (Exception e){
                        MuseProxy.log(1, this, "ClassLoader Refresh action has failed: " + MuseProxyServerUtils.getStackTrace(e));
                        successfulRefreshClassLoader = false;
                    }//end try - catch

                    String type = null;

                    if(successfulRefreshClassLoader){
                        message = "ClassLoader Refresh action was successful.";
                        type    = "info";
                    }else{
                        message = "ClassLoader Refresh action has failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);

                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);
                }//end if

                else if (action.equals("refreshPolicy")) {
                    message = null;

                    boolean successfulRefreshPolicy = false;

                    // jp and jas hold the two policy file paths, flag stays true until both files
                    // have parsed, and the readers are declared outside the try so the finally
                    // block can close them.
                    String jp = null, jas = null;
                    boolean flag = true;
                    FileReader jpfr = null, jasfr = null;

                    try{
                        // PolicyParser is an internal JDK class, used here only to parse the
                        // policy files so that syntax errors surface before the live policy is
                        // refreshed; the parsed entries are not used afterwards.
                        PolicyParser pp = new PolicyParser();

                        //read the java.policy
                        jp = System.getProperty("java.security.policy");
                        if (jp != null) {
                            // The "==" form of the system property leaves a leading "=" on the
                            // value, which is stripped to get the path, e.g. "=/opt/app.policy"
                            // becomes "/opt/app.policy".
                            if (jp.startsWith("=")) jp = jp.substring(1);
                            jpfr = new FileReader(jp);
                            pp.read(jpfr);
                        }

                        //read the java.auth.policy
                        jas = System.getProperty("java.security.auth.policy");
                        if (jas != null) {
                            if (jas.startsWith("=")) jas = jas.substring(1);
                            jasfr = new FileReader(jas);
                            pp.read(jasfr);
                        }

                        // Cleared only after both files have parsed, so the error handler can tell
                        // a parsing failure from a failure of the refresh itself.
                        flag = false;

                        // Reached only when every configured policy file parsed;
                        // Policy.getPolicy().refresh() then reloads the installed policy.
                        Policy.getPolicy().refresh();

                        successfulRefreshPolicy = true;

                    }catch(Throwable t){
                        message = "Policy (java.policy) refresh action has failed.";
                        if (t.getMessage() !=null ) {
                            String subMessage = t.getMessage();
                            // The path put in front of the cause follows these rules: with only
                            // the main policy property set, that path; with the auth policy
                            // property set and parsing unfinished, the auth path; otherwise no
                            // path, e.g. "... failed. [/opt/auth.policy: message]".
                            if (jp != null && jas == null) {
                                subMessage = jp + ": " + subMessage;
                            } else if (jas != null && flag) {
                                subMessage = jas + ": " + subMessage;
                            }
                            message += " [" + subMessage + "]";
                        } else {
                            message += " See log files for more details.";
                        }

                        MuseProxy.log(1, this, message + ":" + MuseProxyServerUtils.getStackTrace(t));
                        successfulRefreshPolicy = false;

                    }finally{
                        // Both readers are closed whatever happened, and close failures are
                        // ignored so they cannot hide the earlier outcome.
                        if (jpfr != null) {
                            try {
                                jpfr.close();
                            } catch (IOException ioe) { }
                        }
                        if (jasfr != null) {
                            try {
                                jasfr.close();
                            } catch (IOException ioe) { }
                        }
                    }

                    String type = null;

                    // On failure message already holds the text built in the catch block, so only
                    // the type is chosen there.
                    if(successfulRefreshPolicy){
                        message = "Java.policy file (java.policy) was reloaded successfully.";
                        type    = "info";
                    }else{
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);

                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);

                }//end if

                else if (action.equals("restartSE")) {
                    message = null;

                    boolean successfulRestart = false;

                    try{
                        // ServletEngineUtil is looked up by name at run time and its static,
                        // no-argument restartSE is invoked reflectively; its Boolean result is
                        // unboxed as the success flag, and a missing class or method lands in the
                        // catch.
                        successfulRestart = (Boolean)Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").getMethod("restartSE", new Class<?> [] {}).invoke(null, new Object [] {});
                    }catch(Exception e){
                        MuseProxy.log(1, this, "Restarting the Servlet Engine failed:" + MuseProxyServerUtils.getStackTrace(e));
                        successfulRestart = false;
                    }//end try - catch

                    String type = null;

                    if(successfulRestart){
                        message = "SSO was restarted.";
                        type    = "info";
                    }else{
                        message = "Restarting the Servlet Engine failed. See the log files for more details.";
                        type    = "error";
                    }//end if

                    Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);

                    if(type != null && messageNode instanceof Element){
                        ((Element)messageNode).setAttribute("type", type);
                    }//end if

                    adminRootElement.appendChild(messageNode);

                }//end if
                else if (action.equals("encryptPassword")) {
                    // Output is Base64 unless an encoding parameter other than "Base64" (compared
                    // ignoring case) is sent; any other value, e.g. "hex", selects hex.
                    String password  = null;
                    String algorithm = null;
                    String errorMessage = null;
                    String key       = null;
                    String charset   = null;
                    boolean base64   = true;

                    //get the password to be encrypted
                    List<String> unEncryptedPasswordList = handledRequest.getParameter("password", true);
                    if(unEncryptedPasswordList != null && !unEncryptedPasswordList.isEmpty()){
                        password = unEncryptedPasswordList.get(0);
                    }//end of if

                    //get the algorithm
                    List<String> algorithmList = handledRequest.getParameter("algorithm", true);
                    if(algorithmList != null && !algorithmList.isEmpty()){
                        algorithm = algorithmList.get(0);
                    }//end of if

                    //get the encoding
                    List<String> encodingList = handledRequest.getParameter("encoding", true);
                    if(encodingList != null && !encodingList.isEmpty()){
                        if ("Base64".equalsIgnoreCase(encodingList.get(0))) {
                            base64 = true;
                        } else {
                            base64 = false;
                        }
                    }//end of if

                    //get the key
                    List<String> keyList = handledRequest.getParameter("key", true);
                    if(keyList != null && !keyList.isEmpty()){
                        key = keyList.get(0);
                    }//end of if

                    //get the charset
                    List<String> charsetList = handledRequest.getParameter("charset", true);
                    if(charsetList != null && !charsetList.isEmpty()){
                        charset = charsetList.get(0);
                    }//end of if

                    //the encrypted password (computed below)
                    String encryptedPassword = password;

                    // The result starts as the plain input, so an algorithm that is neither a
                    // digest nor DES/DESede returns the input unchanged with no error; a missing
                    // algorithm or password gives the extraction error instead.
                    if (algorithm != null && password != null) {
                        //in the case of message digest algorithms
                        if (algorithm.equals("MD5") || algorithm.startsWith("SHA")) {
                            // The digest branch takes exactly "MD5" or any name starting with
                            // "SHA", e.g. "SHA-256"; decryptPassword has no matching branch
                            // because only DES and DESede are handled there.
                            try {
                                if (base64) {
                                    // Base64 output comes straight from encodeToString, while hex
                                    // output encodes the raw digest bytes with toHex.
                                    encryptedPassword = ICEPasswordUtil.encodeToString(password, algorithm, true);
                                } else { //hex encoding
                                    byte [] encryptedPasswordBytes = ICEPasswordUtil.encode(password, algorithm, false);

                                    encryptedPassword = ICEPasswordUtil.toHex(encryptedPasswordBytes);
                                }//end - if
                            } catch (Exception e) {
                                MuseProxy.getLog().log(1, this, "An error occurred while trying to encode the password: " + MuseProxyServerUtils.getStackTrace(e));
                                errorMessage = "An error occurred while trying to encode the password.";
                            }//end try - catch
                        //in the case of encryption algorithms with keys
                        } else if (algorithm.equals("DES") || algorithm.equals("DESede")) {
                            // The keyed branch accepts only the exact names DES and DESede.
                            try {
                                //if key not set
                                if (key == null || key.isEmpty()){
                                    // A missing or empty key falls back to a built-in default,
                                    // replaced by a longer built-in key for DESede.
                                    key = ".SoldeTix.";
                                    //DESede algorithm uses a long key
                                    if("DESede".equalsIgnoreCase(algorithm)){
                                        key = ".SoldeTix..SoldeTix..SoldeTix.";
                                    }
                                }
                                //if the charset isn't set
                                if (charset == null || charset.isEmpty()){
                                    // The default charset used to turn the password text into
                                    // bytes for encryption; decryptPassword applies the same
                                    // default, so a value encrypted without a charset also
                                    // decrypts without one.
                                    charset = "UTF-16BE";
                                }
                                // encrypt the password
                                byte [] b = ICEPasswordUtil.encrypt(algorithm, key, password, charset);
                                // The cipher bytes are rendered as Base64 or as hex according to
                                // the encoding parameter.
                                if (base64) {
                                    encryptedPassword = ICEBase64.encode(b);
                                } else { //hex encoding
                                    encryptedPassword = ICEPasswordUtil.toHex(b);
                                }//end - if
                            } catch (Exception e) {
                                MuseProxy.getLog().log(1, this, "An error occurred while trying to encrypt the password: " + MuseProxyServerUtils.getStackTrace(e));
                                // The exception's message is shown in brackets, e.g. "An error
                                // occurred while trying to encrypt the password: [msg]."
                                errorMessage = "An error occurred while trying to encrypt the password: [" + e.getMessage() + "].";
                            }
                        }//end - if
                    }else {
                        errorMessage = "An error occurred while trying to extract the request parameters.";
                    }

                    if (errorMessage != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    }//end if

                    // encryptedPassword is non-null whenever a password was sent, so after an
                    // encoding error the reply carries both the ERROR and the unchanged input.
                    if (encryptedPassword != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ENCRYPTED_PASSWORD", encryptedPassword));
                    }//end if

                }//end if
                else if (action.equals("decryptPassword")) {
                    String password  = null;
                    String algorithm = null;
                    String errorMessage = null;
                    String key       = null;
                    String charset   = null;
                    boolean base64   = true;

                    //get the password to be decrypted
                    List<String> encryptedPasswordList = handledRequest.getParameter("password", true);
                    if(encryptedPasswordList != null && !encryptedPasswordList.isEmpty()){
                        password = encryptedPasswordList.get(0);
                    }//end of if

                    //get the algorithm
                    List<String> algorithmList = handledRequest.getParameter("algorithm", true);
                    if(algorithmList != null && !algorithmList.isEmpty()){
                        algorithm = algorithmList.get(0);
                    }//end of if

                    //get the encoding
                    List<String> encodingList = handledRequest.getParameter("encoding", true);
                    if(encodingList != null && !encodingList.isEmpty()){
                        if ("Base64".equalsIgnoreCase(encodingList.get(0))) {
                            base64 = true;
                        } else {
                            base64 = false;
                        }
                    }//end of if

                    //get the key
                    List<String> keyList = handledRequest.getParameter("key", true);
                    if(keyList != null && !keyList.isEmpty()){
                        key = keyList.get(0);
                    }//end of if

                    //get the charset
                    List<String> charsetList = handledRequest.getParameter("charset", true);
                    if(charsetList != null && !charsetList.isEmpty()){
                        charset = charsetList.get(0);
                    }//end of if

                    //the unencrypted password (computed below)
                    String unEncryptedPassword = password;

                    // Only DES and DESede are decrypted; for any other algorithm the input is
                    // returned unchanged as UNENCRYPTED_PASSWORD with no error.
                    if (algorithm != null && password != null) {
                        //in the case of encryption algorithms with keys
                        if (algorithm.equals("DES") || algorithm.equals("DESede")) {
                            try {
                                //if key not set
                                if (key == null || key.isEmpty()) {
                                    // The same defaults as in encryptPassword, so a value
                                    // encrypted there without a key or charset decrypts here
                                    // without them.
                                    key = ".SoldeTix.";
                                    //DESede algorithm uses a long key
                                    if("DESede".equalsIgnoreCase(algorithm)){
                                        key = ".SoldeTix..SoldeTix..SoldeTix.";
                                    }
                                }
                                //if the charset isn't set
                                if (charset == null || charset.isEmpty()) {
                                    charset = "UTF-16BE";
                                }
                                byte [] b = null;

                                // The encoding parameter describes the input in this direction:
                                // Base64 text is decoded, and otherwise the text is read as hex,
                                // hexToString returning the byte array that decrypt takes.
                                if (base64) {
                                    b = ICEBase64.decode(password);
                                } else { //hex encoding
                                    b = ICEPasswordUtil.hexToString(password);
                                }
                                // decrypt the password
                                unEncryptedPassword = ICEPasswordUtil.decrypt(algorithm, key, b, charset);

                            } catch (Exception e) {
                                MuseProxy.getLog().log(1, this, "An error occurred while trying to decrypt the password: " + MuseProxyServerUtils.getStackTrace(e));
                                errorMessage = "An error occurred while trying to decrypt the password: [" + e.getMessage() + "].";
                            }
                        }//end - if
                    }else {
                        errorMessage = "An error occurred while trying to extract the request parameters.";
                    }

                    if (errorMessage != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    }//end if

                    // On a decryption error the encrypted input is still echoed in this element
                    // alongside the ERROR.
                    if (unEncryptedPassword != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "UNENCRYPTED_PASSWORD", unEncryptedPassword));
                    }//end if

                }//end if
                else if (action.equals("generateHMACLink")) {
                  // parametersUrl collects the signed link's query string from the POSTed form
                  // fields; each pair is added with a leading "&" that is removed once the loop
                  // ends.
                  String parametersUrl = "";
                  String algorithm = null;
                  String valueHmac = null;
                  String errorMessage = null;
                  String secret    = null;
                  String applicationID = null;
                  String proxyURL      = null;
                  String hmacDigest    = null;
                  String customParametersOrder = null;

                  String url  = "";
                  // Only POST parameters feed the query string, while the control fields further
                  // down are read with getParameter.
                  Map<String, List<String>> parameters = handledRequest.getPOSTParameters(true);

                  //get the order of custom parameters
                  List<String> customParametersOrderList = handledRequest.getParameter("customParametersOrder", true);
                  if(customParametersOrderList != null && !customParametersOrderList.isEmpty()){
                      customParametersOrder = customParametersOrderList.get(0);
                  }

                  //!Important: it doesn't work if customParametersOrder is missing (not received) from request's parameters!
                  if(customParametersOrder != null && !customParametersOrder.equals("")){
                    // customParametersOrder is a "::"-separated list of field names, e.g. "a::b"
                    // selects the fields a and b.
                    String [] order = customParametersOrder.split(tokenSplitCustomParametersOrder);
                    // The loop walks the POSTed map rather than the order list, so pairs follow
                    // the map's iteration order and a field is added once for every time its name
                    // appears in the list.
                    for(Map.Entry<String, List<String>> entry : parameters.entrySet()){
                      String key = entry.getKey();
                      for (int k=0; k<order.length; k++) {
                         // referer, userAddress and userAgent are never added to the link, even
                         // when the order list names them.
                         if(key.equals(order[k]) && !key.equals("referer") && !key.equals("userAddress") && !key.equals("userAgent")){
                            for (String value : entry.getValue()) {
                                  try {
                                     // Name and value are both URL-encoded as UTF-8, e.g. name "q"
                                     // with value "a b" adds "&q=a+b"; UTF-8 is always supported,
                                     // so the ignored exception does not occur.
                                     parametersUrl += "&" + URLEncoder.encode(key,"UTF-8")+"="+URLEncoder.encode(value,"UTF-8");
                                  } catch (UnsupportedEncodingException uex) {}
                                }
                          }
                        }
                    }
                    //remove leading &
                    if (!parametersUrl.equals("")) parametersUrl=parametersUrl.substring(1);
                  } else {
                    // Set when customParametersOrder is missing or empty, though any of the
                    // mandatory-field checks below replaces it.
                    errorMessage = "An error occurred while trying to extract Custom parameters fields.";
                  }

                  //get the algorithm
                  List<String> algorithmList = handledRequest.getParameter("algorithm", true);
                  if(algorithmList != null && !algorithmList.isEmpty()){
                      algorithm = algorithmList.get(0);
                  }//end of if
                  //get the qurl
                  List<String> urlList = handledRequest.getParameter("qurl", true);
                  if(urlList != null && !urlList.isEmpty()){
                      url = urlList.get(0);
                      if (url != null && !url.isEmpty()) {
                        try {
                          url = URLEncoder.encode(url,"UTF-8");
                        } catch (UnsupportedEncodingException uex) {}
                        url = "&qurl="+url;
                      }
                  }//end of if
                  //get the message
                  List<String> messageList = handledRequest.getParameter("message", true);
                  if(messageList != null && !messageList.isEmpty()){
                      // The message parameter is the text that gets signed, not the assembled
                      // query string.
                      valueHmac = messageList.get(0);
                  }//end of if
                  //get the secret
                  List<String> secretList = handledRequest.getParameter("secret", true);
                  if(secretList != null && !secretList.isEmpty()){
                      secret = secretList.get(0);
                  }//end of if
                  //get the applicationID
                  List<String> applicationIdList = handledRequest.getParameter("introducedApplicationID", true);
                  if(applicationIdList != null && !applicationIdList.isEmpty()){
                      applicationID = applicationIdList.get(0);
                  }//end of if
                  //get proxyURL
                  List<String> proxyURLList = handledRequest.getParameter("proxyURL", true);
                  if(proxyURLList != null && !proxyURLList.isEmpty()){
                      proxyURL = proxyURLList.get(0);
                  }//end of if
                  // The digest is computed only when algorithm, secret and message are all
                  // present; otherwise hmacDigest stays null, as it also does when getHmacDigest
                  // fails.
                  if (algorithm != null && secret != null && valueHmac != null) {
                    hmacDigest = getHmacDigest(valueHmac, secret, algorithm);
                  }
                  // The mandatory checks run in this order and each overwrites the previous
                  // message, so only the last failing one is shown: a missing secret wins over a
                  // missing application ID, which wins over a missing proxy URL.
                  if (proxyURL == null) {
                            errorMessage = "Proxy URL field is mandatory.";
                  }
                  if (applicationID == null) {
                            errorMessage = "ApplicationID field is mandatory.";
                  }
                  if(secret == null) {
                            errorMessage = "Secret field is mandatory.";
                  }
                  if (errorMessage != null){
                      adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                  } else {
                        //get the root (entry point) of the application ID, if exists
                        String theRoot = null;
                        try {
                            // The first web module of the application supplies the link's path;
                            // any Throwable in this lookup is swallowed and leads to the fallback
                            // below.
                            WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);
                            Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
                            Iterator<WebModule> iterator = wmc.iterator();
                            // "First" means the first value the web modules map's values
                            // collection yields.
                            if(iterator.hasNext()){
                                WebModule webModule = iterator.next();
                                theRoot = webModule.getRootPath();
                            }
                        } catch (Throwable t) { theRoot = null; }

                        //if there is no webModule's root specified, use the applicationID's value
                        if (theRoot == null) {
                            // Fallback path built from the application ID, e.g. "app1" gives
                            // "/app1".
                            theRoot = "/"+applicationID;
                        }
                        //generate url hmac
                        String generatedHmacURL = proxyURL + theRoot + "?" + parametersUrl + "&sig=" + hmacDigest + url;

                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GENERATED_HMAC_DIGEST", hmacDigest));
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GENERATED_LINK_HMAC", generatedHmacURL));
                  }
                }else if (action.equals("escapeRegexFind")) {
                    String errorMessage = null;

                    //get the string to be escaped
                    String str = handledRequest.getParameter("str", true).get(0);

                    // The str parameter must be present because its list is indexed with get(0);
                    // an empty string is returned unchanged.
                    String escaped = str;
                    if (str != null && !str.isEmpty()){
                        // Pattern.quote wraps the text so that it matches literally, e.g. "a.b"
                        // becomes "\Qa.b\E".
                        escaped = Pattern.quote(str);
                    }

                    // errorMessage is never assigned in this branch, so ESCAPED is always the
                    // element produced.
                    if (errorMessage != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    } else {
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ESCAPED", escaped));
                    }
                }else if (action.equals("escapeRegexReplace")) {
                    String errorMessage = null;

                    //get the string to be escaped
                    String str = handledRequest.getParameter("str", true).get(0);

                    String escaped = str;
                    if (str != null && !str.isEmpty()){
                        // Matcher.quoteReplacement escapes backslashes and dollar signs so the
                        // text is used literally as replacement text, e.g. "$1" becomes "\$1".
                        escaped = Matcher.quoteReplacement(str);
                    }

                    if (errorMessage != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    } else {
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ESCAPED", escaped));
                    }
                } else if (action.equals("evaluateRegex")){
                    // All seven parameters below are read with get(0) without checks, so each must
                    // be present in the request, even if empty.
                    Pattern p            = null;
                    boolean replaced     = false;
                    String errorMessage  = null;
                    String input         = handledRequest.getParameter("input", true).get(0);
                    String find          = handledRequest.getParameter("FIND", true).get(0);
                    String replace       = handledRequest.getParameter("REPLACE", true).get(0);
                    String rewritingPatterns = handledRequest.getParameter("rewritingPatterns", true).get(0);
                    String useRF             = handledRequest.getParameter("useRF", true).get(0);
                    String url               = handledRequest.getParameter("url", true).get(0);
                    String rewriteByHost     = handledRequest.getParameter("rewriteByHost", true).get(0);

                    // The plain regex test runs only when input, rewritingPatterns and FIND are
                    // all non-empty and useRF is not "true"; Boolean.valueOf ignores case and
                    // treats any other value as false.
                    if (input.length()>0 && rewritingPatterns.length() > 0 && find.length() > 0 && !Boolean.valueOf(useRF)) {
                          PatternSyntaxException syntaxException = null;
                          try {
                            p = Pattern.compile(find);
                          } catch (PatternSyntaxException e) {
                            syntaxException = e;
                          }

                          // An invalid pattern is logged and reported, and no matching is
                          // attempted.
                          if (syntaxException != null) {
                            MuseProxy.log(1, this, "Syntax exception for regex: " + MuseProxyServerUtils.getStackTrace(syntaxException));
                            errorMessage = "Expression syntax is invalid!";
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  errorMessage));
                          }
                          else {
                              // groupCount comes from the compiled pattern, so it is known before
                              // any match, e.g. "(a)(b)" gives 2; each MATCH below lists
                              // groupCount + 1 GROUP elements, group 0 being the whole match.
                              Matcher m = p.matcher(input);
                              int groupCount = m.groupCount();
                              adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GROUP_COUNT",  Integer.toString(groupCount)));
                              int countMatches = 0;
                              Element x        = adminPageDocument.createElement("MATCHES");
                              StringBuffer sb  = new StringBuffer();
                              StringBuffer replaceFirst = new StringBuffer();
                              // appendReplacement copies the text since the previous match plus
                              // the expanded replacement into sb, so once appendTail runs after
                              // the loop sb holds the replace-all result.
                              while (m.find()) {
                                m.appendReplacement(sb, replace);
                                // REPLACE_FIRST is captured once, right after the first match, as
                                // that replacement plus everything after the match, e.g. input
                                // "aXa", FIND "a", REPLACE "b" give "bXa", while REPLACE_ALL gives
                                // "bXb".
                                if (!replaced){
                                    replaceFirst.append(sb).append(input.substring(m.end()));
                                }
                                replaced = true;
                                Element test = adminPageDocument.createElement("MATCH");
                                // groupNumber holds the 0-based index of this match among all
                                // matches.
                                test.setAttribute("groupNumber", String.valueOf(countMatches));
                                for (int k=0; k < groupCount + 1; k++) {
                                    Element valueElement = adminPageDocument.createElement("GROUP");
                                    // For a group that did not take part in this match, start and
                                    // end are -1 and group returns null.
                                    valueElement.setAttribute("positionStart", String.valueOf(m.start(k)));
                                    valueElement.setAttribute("positionEnd", String.valueOf(m.end(k)));
                                    valueElement.setTextContent(m.group(k));
                                    test.appendChild(valueElement);
                                }
                                x.appendChild(test);
                                countMatches++;
                              }
                              if (replaced) {
                                  m.appendTail(sb);
                                  adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REPLACE_ALL",   sb.toString()));
                                  adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REPLACE_FIRST", replaceFirst.toString()));
                              } else {
                                // With no match errorMessage is set and REPLACE_ALL echoes the
                                // input unchanged; no REPLACE_FIRST or MATCHES_COUNT is added,
                                // though an empty MATCHES element still is.
                                errorMessage = "No match found!";
                                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REPLACE_ALL",   input));
                              }
                              adminRootElement.appendChild(x);
                              if (countMatches > 0) {
                                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MATCHES_COUNT",  String.valueOf(countMatches)));
                              }
                          }

                          if (errorMessage != null){
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  errorMessage));
                          }

                    }
                    // The rewriting-filter path builds a Replacer filter from the posted
                    // FIND/REPLACE rows and runs it over input, loading every filter class from
                    // the filter manager's class loader and driving it by reflection.
                    if (Boolean.valueOf(useRF)) {
                        try {

                                // The cast requires getParameters to return a LinkedHashMap, the
                                // type createDocumentFilter takes; FIND, REPLACE, scope, rewrite
                                // and valueRewrite are read from it as parallel lists.
                                LinkedHashMap<String,List<String>> parameters = (LinkedHashMap<String,List<String>>)handledRequest.getParameters(true);

                                // doc is the FILTER configuration handed to parseConfig, and on
                                // success it is also serialized back as GENERATED_XML.
                                Document doc = createDocumentFilter(parameters);

                                ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();

                                Class<?> replacer = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.modules.Replacer");

                                Object replacerObject = replacer.newInstance();
                                Class<?> rewritingFilterDefinitionClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.data.RewritingFilterDefinition");

                                // getDeclaredConstructor together with setAccessible reaches the
                                // five-argument constructor whatever its access; the definition is
                                // named Replacer and points at the Replacer class, with a null
                                // last argument.
                                Constructor<?> rewritingFilterDefinitionConstructor = rewritingFilterDefinitionClass.getDeclaredConstructor(new Class[]{String.class,boolean.class, String.class,String.class,Object.class});
                                rewritingFilterDefinitionConstructor.setAccessible(true);
                                Object rfd = rewritingFilterDefinitionConstructor.newInstance(new Object[]{"Replacer",true,"Replacer","com.soldetix.muse.proxy.filter.navigation.rewriting.modules.Replacer",null});

                                Class<?> rewritingInformationClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.data.RewritingInformation");

                                Object rewritingInformation = rewritingInformationClass.newInstance();
                                URL uri = null;
                                // An empty url leaves protocol, domain and path unset on the
                                // rewriting information; a malformed one throws
                                // MalformedURLException, whose message becomes the ERROR text.
                                if (url.length() > 0) {
                                    uri = new URL(url);
                                }

                                // Fields are set by name on the RewritingInformation instance: the
                                // protocol of this admin request, its Host header and the
                                // rewritingPatterns text from the form.
                                Field rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationManagerProtocol");
                                rewritingInformationField.set(rewritingInformation, MuseProxyServerUtils.getProtocolForRequest(handledRequest));

                                rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationManagerAddress");
                                rewritingInformationField.set(rewritingInformation, handledRequest.getHeaderField("Host"));

                                rewritingInformationField = rewritingInformationClass.getDeclaredField("rewritingPatterns");
                                rewritingInformationField.set(rewritingInformation, rewritingPatterns);
                                if (uri != null){
                                    rewritingInformationField = rewritingInformationClass.getDeclaredField("protocol");
                                    rewritingInformationField.set(rewritingInformation, uri.getProtocol());

                                    rewritingInformationField = rewritingInformationClass.getDeclaredField("domain");
                                    rewritingInformationField.set(rewritingInformation, uri.getHost());

                                    rewritingInformationField = rewritingInformationClass.getDeclaredField("path");
                                    rewritingInformationField.set(rewritingInformation, uri.getPath());
                                }

                                rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationSessionID");
                                // A fixed navigation session ID is used here, not one taken from a
                                // live session.
                                rewritingInformationField.set(rewritingInformation, "0110w00hb");

                                StringBuilder content = new StringBuilder();


                                Class<?> MNMRunningModuleNoActionClass = classLoader.loadClass("com.soldetix.muse.proxy.util.navigation.MNMRunningModuleNoAction");
                                Object mnmRunningModuleObject = MNMRunningModuleNoActionClass.newInstance();

                                Class<?> rewritingFiltersProcessor = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.RewritingFiltersProcessor");
                                // parseConfig is static and turns the FILTER document into
                                // configuration objects, one per filter name given; only the
                                // first, for "Replacer", is used.
                                Method methodRewritingFiltersProcessor = rewritingFiltersProcessor.getMethod("parseConfig", new Class[]{String[].class,Object[].class,Map.class});
                                Object [] objs = (Object[])methodRewritingFiltersProcessor.invoke(null, new Object[]{new String[]{"Replacer"},new Object[]{doc},null});

                                // setConfig is looked up on the definition's runtime class and
                                // receives that parsed configuration.
                                Method rewritingFilterDefinitionSetConfig = rfd.getClass().getMethod("setConfig", new Class[]{Object.class});
                                rewritingFilterDefinitionSetConfig.setAccessible(true);
                                rewritingFilterDefinitionSetConfig.invoke(rfd, ((Object[])objs)[0]);

                                Class<?> rewritingFilterClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.RewritingFilter");
                                // The definition, the rewriting information and the running module
                                // are written into fields declared on RewritingFilter, the class
                                // where these fields are declared, bypassing access checks; init
                                // is invoked only after all three are set.
                                Field field = rewritingFilterClass.getDeclaredField("rewritingFilterDefinition");
                                field.setAccessible(true);
                                field.set(replacerObject, rfd);

                                 field = rewritingFilterClass.getDeclaredField("rewritingInformation");
                                field.setAccessible(true);
                                field.set(replacerObject, rewritingInformation);

                                field = rewritingFilterClass.getDeclaredField("mnmRunningModule");
                                field.setAccessible(true);
                                field.set(replacerObject, mnmRunningModuleObject);

                                Method methodReplacerInit = replacer.getMethod("init", new Class[]{});
                                methodReplacerInit.setAccessible(true);
                                methodReplacerInit.invoke(replacerObject, new Object[]{});

                                // The rewriting utilities are configured from the rewriteByHost
                                // flag and the proxy's IF_HTTP and IF_HTTPS options before any
                                // content is processed.
                                Method getRewritingUtilities = rewritingFilterClass.getMethod("getRewritingUtilities", new Class[]{});

                                Object rewritingUtilities = getRewritingUtilities.invoke(replacerObject, new Object[]{});
                                Method setType3 = rewritingUtilities.getClass().getMethod("setType3", new Class[]{boolean.class});
                                setType3.invoke(rewritingUtilities, new Object[]{Boolean.valueOf(rewriteByHost)});

                                Method setIfHttp = rewritingUtilities.getClass().getMethod("setIfHttp", new Class[]{String.class});
                                setIfHttp.invoke(rewritingUtilities, new Object[]{MuseProxy.getOptions().getRawString("IF_HTTP")});

                                Method setIfHttps = rewritingUtilities.getClass().getMethod("setIfHttps", new Class[]{String.class});
                                setIfHttps.invoke(rewritingUtilities, new Object[]{MuseProxy.getOptions().getRawString("IF_HTTPS")});

                                // append returns the same builder, so content holds exactly the
                                // input text before processing.
                                content = content.append(input);

                                Method methodReplacerGetFilterModules = replacer.getMethod("getFilterModules", new Class[]{});
                                Object filterModuleObject = methodReplacerGetFilterModules.invoke(replacerObject, new Object[]{});
                                Object [] filterModuleObjectArray = (Object [])filterModuleObject;
                                // processContent of the first filter module rewrites the
                                // StringBuilder in place, so the result is read back from content
                                // afterwards.
                                Method methodReplacerProcessContent = filterModuleObjectArray[0].getClass().getDeclaredMethod("processContent", new Class[]{StringBuilder.class});
                                methodReplacerProcessContent.setAccessible(true);
                                methodReplacerProcessContent.invoke(filterModuleObjectArray[0], new Object[]{content});


                                String finalOutput = content.toString();
                                // An empty result is reported as a missing text field rather than
                                // as an empty FINAL_OUTPUT.
                                if (finalOutput != null && finalOutput.length() > 0)  {
                                  adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "FINAL_OUTPUT",   finalOutput));
                                  adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GENERATED_XML",   convertDocumentToString(doc)));

                                } else {
                                  adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  "Text field is mandatory."));
                                }

                          } catch (Throwable t) {
                            // Every Throwable's message becomes the ERROR text; a throwable with a
                            // null message adds no ERROR and is only logged.
                            if (t instanceof java.net.MalformedURLException) {
                                errorMessage = t.getMessage();
                            } else {
                                errorMessage = t.getMessage();
                            }
                            MuseProxy.log(1,  this, MuseProxyServerUtils.getStackTrace(t));
                         }

                         if (errorMessage != null){
                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  errorMessage));
                         }
                   }

                   // These required-field checks run after either path, so an empty input or FIND
                   // adds its ERROR even when the regex test was skipped for that very reason.
                   if (input.length() == 0) {
                       adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  "Input field is required!"));
                   }
                   if (find.length() == 0) {
                       adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR",  "Find field is required!"));
                   }
                } else if ("getAboutInformationContent".equals(action)) {
                    // The three About actions render HTML through stylesheets and set pageContent,
                    // so the XML fallback at the end is skipped.
                    constructAboutInformationPage();
                } else if ("getAboutLicenseInformationContent".equals(action)) {
                    constructLicenseInformationPage();
                } else if ("getAboutLicenseAgreementContent".equals(action)) {
                    constructLicenseAgreementPage();
                } else if ("passwordsXMLAddEntry".equals(action)) {
                    // The manager works on the same reply and shared document; whatever
                    // getPageContent returns becomes pageContent, and when it is null the XML
                    // fallback below serializes the document instead.
                    PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
                    pxm.addEntry();
                    pageContent = pxm.getPageContent();
                } else if ("passwordsXMLDeleteEntry".equals(action)) {
                    PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
                    pxm.deleteEntry();
                    pageContent = pxm.getPageContent();
                } else if ("passwordsXMLUpdateEntry".equals(action)) {
                    PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
                    pxm.updateEntry();
                    pageContent = pxm.getPageContent();
                } else if ("passwordsXMLEditEntry".equals(action)) {
                        PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
                        pxm.editEntry();
                        pageContent = pxm.getPageContent();
                } else if ("generateTOTPPassword".equals(action)) {

                    List<String> userIDParam = handledRequest.getParameter("userID", true);
                    // userID defaults to empty, so a missing parameter reaches the same "must not
                    // be empty" error as a blank one.
                    String userID    = "";

                    if(userIDParam != null && userIDParam.size() > 0){
                        userID = userIDParam.get(0);
                    }

                    String errorMessage = null;

                    try{
                        if(userID == null || userID.length() == 0){
                            throw new Exception("The \"User ID\" must not be empty!");
                        }

                        // The user is looked up in the passwords file named by the PASSWORDS_FILE
                        // option.
                        UserPasswordEditor upeditor = new UserPasswordEditor(MuseProxy.getOptions().getString("PASSWORDS_FILE"));

                        UserPasswordEntry upentry = upeditor.getUserPasswordEntry(userID);

                        if(upentry == null){
                            throw new Exception("The \"User ID\" doesn't exist.");
                        }//end - if

                        Node entryNode = upentry.getNodeEntry();

                        if(entryNode == null){
                            throw new Exception("Unexpected Error: The user entry can't be extracted!");
                        }//end - if

                        // The secret comes from the TOTP_SECRET child of the user's XML entry.
                        String secret = ICEXmlUtil.getChildValue((Element)entryNode, "TOTP_SECRET");

                        if(secret == null || secret.isEmpty()){
                            throw new Exception("The \"TOTP_SECRET\" must not be empty!");
                        }//end - if

                        // Totp.now() yields the code for the current time step of the stored
                        // secret.
                        Totp totp = new Totp(secret);

                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TOTP_PASSWORD", totp.now()));

                        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

                        long currentTimeSeconds = calendar.getTimeInMillis()/1000;

                        // Seconds already elapsed in the current 30-second window, matching the
                        // default step of Totp, e.g. an epoch time of 1000000005 s gives
                        // 1000000005 % 30 = 15.
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TOTP_SEC_FROM_PASSWORD_GENERATION", ""+(currentTimeSeconds%30)));
                    }
                    catch (Exception e) {
                        // Every failure above is a thrown Exception whose message becomes the
                        // ERROR text with a prefix; a null message is replaced by a generic one.
                        errorMessage = e.getMessage();

                        if(errorMessage == null){
                            errorMessage = "Unexpected error while generating the TOTP Password.";
                        }else{
                            errorMessage = "Error while generating the TOTP Password: " + errorMessage;
                        }
                    }

                    if(errorMessage != null){
                        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                    }//end - if
                } else if ("updateTOTPSecret".equals(action)) {
                    // Unlike the other passwords actions, pageContent is not taken from the
                    // manager here, so the reply is the document serialized as XML.
                    PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
                    pxm.editTOTPSecretEntry();
                } else if("refreshLocationDatabase".equals(action)){

                            message = null;

                            boolean successfulRefreshLocationDatabase = false;
                            try{
                                // The refresh is refused when IP_LOCATION_ENABLED is not "true";
                                // parseBoolean treats a missing option as false.
                                if(!Boolean.parseBoolean(MuseProxy.getOptions().getString("IP_LOCATION_ENABLED"))){
                                    throw new Exception("IP Location is disabled.");
                                }//end - if

                                boolean aquiredReadLock = false;

                                try{
                                    // The manager's read lock is held while the current service is
                                    // fetched and refreshed, and released in finally only if it
                                    // was acquired; when lockForRead returns false nothing is
                                    // refreshed and the action reports failure.
                                    aquiredReadLock = IPLocationServiceManager.lockForRead();

                                    if(aquiredReadLock){
                                            IPLocationService ipLocationService = IPLocationServiceManager.getInstance();

                                            // A null service is skipped but still counts as a
                                            // successful refresh.
                                            if(ipLocationService != null){
                                                ipLocationService.refresh();
                                            }//end - if

                                            successfulRefreshLocationDatabase = true;
                                    }//end - if
                                }
                                finally{
                                    if(aquiredReadLock){
                                        IPLocationServiceManager.unlockForRead();
                                    }//end - if
                                }//end - try - finally
                            }catch(Exception e){
                                MuseProxy.log(1, this, "Refresh Location Database action has failed: " + MuseProxyServerUtils.getStackTrace(e));
                                successfulRefreshLocationDatabase = false;
                            }//end try - catch

                            String type = null;

                            if(successfulRefreshLocationDatabase){
                                message = "Refresh Database action was successful.";
                                type    = "info";
                            }else{
                                message = "Refresh Database action has failed. See the log files for more details.";
                                type    = "error";
                            }//end if

                            Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);

                            if(type != null && messageNode instanceof Element){
                                ((Element)messageNode).setAttribute("type", type);
                            }//end if

                            adminRootElement.appendChild(messageNode);
                }else if("getLocationDetails".equals(action)){

                            String errorMessage = null;
                            String ip           = null;

                            //get the IP address for which the location is searched
                            List<String> ipList = handledRequest.getParameter("ip", true);
                            if(ipList != null && !ipList.isEmpty()){
                                ip = ipList.get(0);
                            }//end of if

                            // A missing IP sets this error but the lookup below still runs;
                            // getByName of null or an empty string returns a loopback address,
                            // which is not site-local, so this text stands.
                            if(ip == null || ip.length() == 0){
                                errorMessage = "IP field is required!";
                            }//end - if

                            InetAddress inetAddress = null;

                            try{
                                // A literal IP is only parsed, while a host name triggers a DNS
                                // lookup whose failure gives "Invalid IP address.".
                                inetAddress = InetAddress.getByName(ip);

                                // isSiteLocalAddress is true for the private ranges such as
                                // 10.x.x.x, 172.16–31.x.x and 192.168.x.x, which are refused
                                // before the location service is asked.
                                if(inetAddress.isSiteLocalAddress()){
                                    errorMessage = "The provided IP is a private address.";
                                }
                            }
                            catch(UnknownHostException e){
                                errorMessage = "Invalid IP address.";
                            }

                            if(errorMessage == null){
                                String countryCode = null;
                                String countryName = null;

                                try{
                                    if(!Boolean.parseBoolean(MuseProxy.getOptions().getString("IP_LOCATION_ENABLED"))){
                                        throw new Exception("IP Location is disabled.");
                                    }//end - if

                                    boolean aquiredReadLock = false;

                                    try{
                                        // The same read-lock pattern as the database refresh; if
                                        // the lock is not acquired both values stay null and the
                                        // reply reports that details could not be obtained.
                                        aquiredReadLock = IPLocationServiceManager.lockForRead();

                                        if(aquiredReadLock){
                                            IPLocationService ipLocationService = IPLocationServiceManager.getInstance();

                                            if(ipLocationService == null){
                                                throw new Exception("The IP Location service is not instantiated.");
                                            }//end - if

                                            countryCode = ipLocationService.getCountryCode(ip);
                                            countryName = ipLocationService.getCountryName(ip);
                                        }
                                    }
                                    finally{
                                        if(aquiredReadLock){
                                            IPLocationServiceManager.unlockForRead();
                                        }//end - if
                                    }//end - try - finally

                                    // Either value is enough; each one that is present gets its
                                    // own element.
                                    if(countryCode == null && countryName == null){
                                        errorMessage = "Unable to get the country location details.";
                                    }//end - if
                                    else{
                                        if(countryCode != null){
                                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "COUNTRY_CODE", countryCode));
                                        }//end - if

                                        if(countryName != null){
                                            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "COUNTRY_NAME", countryName));
                                        }//end - if
                                    }//end - if
                                }catch(Exception e){
                                    MuseProxy.getLog().log(2, this, "An error occurred while trying to get the country location details: " + MuseProxyServerUtils.getStackTrace(e));
                                    errorMessage = "Unable to get the country location details.";
                                }
                            }//end - if

                            if (errorMessage != null){
                                adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage));
                            }//end if
                }
            }//end if
        }//end if

        // Fallback for every path that left pageContent null: the accumulated document is returned
        // as XML with a text/xml content type.
        if (pageContent == null){
            reply.setHeaderField("Content-Type", "text/xml");
            pageContent = ICEXmlUtil.documentToString(adminPageDocument);
        }//end if
    }//end of constructPage

    /**
     * Constructs the About Information page.
     */
    private void constructAboutInformationPage(){
        // Renders the whole current document, with any nodes already added, through the About
        // stylesheet as HTML.
        reply.setHeaderField("Content-Type", "text/html");
        pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, "ProxyAdminAboutInformation.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }//end of constructAboutInformationPage

    /**
     * Installs an uploaded license file: checks the part, writes it into the tmp directory of the
     * administrator's web context, installs it, refreshes the applications and renders the license
     * information. Each failure appends an ERROR and returns early, deleting the written file
     * where one exists, so the caller only has to render the document.
     */
    private void processLicenseUpdateMultipartRequest(Request request, Map<String, MultipartRequest.MultipartRequestParameter> parameters){

        Element adminRootElement = adminPageDocument.getDocumentElement();

        // The file part must exist with a non-empty value; its length is the emptiness test.
        MultipartRequest.MultipartRequestParameter fileParameter = parameters.get("newSerialPropertiesFile");

        if(fileParameter == null || fileParameter.getValue() == null || fileParameter.getValue().length() == 0){
            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File cannot be installed: Invalid request."));
            return;
        }//end if

        // The client-supplied filename is kept, so the destination is checked against the tmp
        // directory before anything is written.
        String fileName = fileParameter.getProperty("filename");

        if(fileName == null || fileName.length() == 0){
            fileName = DEFAULT_SERIAL_FILENAME;
        }//end - if

        // the temporary directory where the uploaded file is copied
        File temporaryDirectory = new File(webModuleAdministrator.getParentWebContext().getDirectory(), "tmp");

        // The target path is built from the tmp directory and that filename, e.g.
        // "serial.properties" under <context>/tmp.
        File newSerialPropertiesFile = new File(temporaryDirectory, fileName);

        // isValid compares canonical paths, so a name such as "../serial.properties" resolves
        // outside tmp and is refused before any write.
        if(!isValid(temporaryDirectory, newSerialPropertiesFile)){
            MuseProxy.log(1, this, "The License Key File cannot be installed. Unsafe fileName: " + fileName);

            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File is not valid. Please check the License Key File or contact your distributor for more details."));
            return;
        }//end - if

        //copy the file

        try{
            // FileOutputStream creates the file or truncates an existing one of the same name, and
            // the uploaded bytes are written in a single call.
            FileOutputStream fos = new FileOutputStream(newSerialPropertiesFile);

            byte [] toWrite = fileParameter.getValueBytes();

            fos.write(toWrite, 0, toWrite.length);
            fos.flush();
            fos.close();
        }catch(IOException e){
            MuseProxy.log(1, this, "The License Key File cannot be installed. Cannot copy \"" + fileName + "\" file to temporary directory:" + MuseProxyServerUtils.getStackTrace(e));

            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File is not valid. Please check the License Key File or contact your distributor for more details."));
            try{
                // The partial file is removed, with any failure of the removal ignored.
                newSerialPropertiesFile.delete();
            } catch (Throwable ignored){
            }
            return;
        }//end - try catch

        try{
            // An InvalidMuseProxySerialException carries a user-facing reason that is shown as is,
            // while any other failure gets a generic message; the uploaded file is deleted in both
            // cases.
            installNewLicense(newSerialPropertiesFile);
        }catch(InvalidMuseProxySerialException ise){
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(ise));

            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", ise.getMessage()));

            newSerialPropertiesFile.delete();

            return;
        }catch(Throwable t){
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(t));

            adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File is not valid. Please check the License Key File or contact your distributor for more details."));

            newSerialPropertiesFile.delete();

            return;
        }

        try{
            RequestHandlerWeb requestHandler= (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
            // The applications are refreshed with the true flag after the install; a failure is
            // only logged, and the install is still reported as successful.
            requestHandler.refreshApplicationsNow(true);
        }catch(Exception e){
            MuseProxy.log(1, this, "Applications refresh action has failed:" + MuseProxyServerUtils.getStackTrace(e));
        }//end if

        adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", "The selected License Key File was installed successfully."));

        // Appends the newly active serial's properties to the document; the pageContent set inside
        // is later replaced by the update stylesheet applied in constructPage.
        constructLicenseInformationPage();

    }//end of processLicenseUpdateMultipartRequest

    /**
     * Check if the resource is valid. The resource is valid if it is located under <code>directory</code>.
     *
     * @param directory the directory.
     * @param resourceFile the resource.
     * @return the result of the check.
     */
    protected boolean isValid(File directory, File resourceFile){

        try{
            // getCanonicalPath resolves ".." segments and symbolic links, so the check sees the
            // real location, e.g. tmp/../x resolves to x in tmp's parent and fails the prefix
            // test.
            String requestedFileCanonical = resourceFile.getCanonicalPath();

            if(!requestedFileCanonical.startsWith(directory.getCanonicalPath()))
                return false;

            return true;
        } catch (IOException e ) {
            // A path that cannot be resolved is treated as lying outside the directory.
            return false;
        }
    }

    /**
     * Loads the serial from the uploaded file, validates it, adds this host's IP addresses, saves
     * it back and makes it the running serial, then copies the file over the default serial
     * location and deletes the upload. Validation failures propagate before anything changes; a
     * failure during the final copy is swallowed after the new serial is already active in memory.
     */
    private void installNewLicense(File newSerialPropertiesFile) throws Exception {

        MuseProxySerial newMuseProxySerial = MuseProxySerialFactory.createMuseProxySerial(newSerialPropertiesFile.getAbsolutePath());

        // checking the validity of the new serial
        validateNewLicenseInstall(newMuseProxySerial);

        // adding the local IP addresses
        Vector<String> localIPAddresses = MuseProxyServerUtils.getLocalIPAddresses(false);

        // The local addresses are added before saving, so the stored file includes them.
        newMuseProxySerial.addIPs(localIPAddresses);

        // saving the serial with the IP addresses in the properties file
        newMuseProxySerial.save(newSerialPropertiesFile);

        // From here on the proxy runs with the new serial, even if persisting it to the default
        // location below fails.
        MuseProxy.setMuseProxySerial(newMuseProxySerial);


        //updating the original file with the new content
        try {
            File defaultSerialFile = new File(MuseProxySerialFactory.SERIAL_PROPERTIES_LOCATION);
            // A missing target file is created before it is opened for writing.
            if(!defaultSerialFile.exists() || defaultSerialFile.isDirectory()){
                defaultSerialFile.createNewFile();
            }

            InputStream  input  = new FileInputStream(newSerialPropertiesFile);
            OutputStream output = new FileOutputStream(defaultSerialFile);

            // The file is copied in 10 KB chunks until read returns -1.
            byte[] buffer = new byte[10240]; // 10K buffer
            int    n = 0;

            while(-1 != (n = input.read(buffer))){
                output.write(buffer, 0, n);
            }//end - while

            output.flush();
            output.close();
            input.close();
            // The upload in tmp is deleted only after the copy has completed.
            newSerialPropertiesFile.delete();
        } catch (Exception e) {
            // do nothing
        }
    }//end of installNewLicense

    /**
     * Throws InvalidMuseProxySerialException describing the first rule the new serial breaks,
     * checked in this order: TRIAL over TRIAL, lifespan, upgrade or version coverage, disabled
     * flag. A null serial passes without any check.
     */
    public void validateNewLicenseInstall(MuseProxySerial newMuseProxySerial) throws Exception{

        if(newMuseProxySerial == null){
            return;
        }//end - if

        // a TRIAL license cannot be installed over a TRIAL license
        String currentLicenseType = MuseProxy.getMuseProxySerial().getLicenseType();

        // Only a TRIAL current license combined with a TRIAL new license is rejected here; every
        // other combination goes on to the checks below.
        if(currentLicenseType != null && MuseProxyServerUtils.equals("TRIAL", currentLicenseType, true)){

            String newLicenseType = newMuseProxySerial.getLicenseType();

            if(newLicenseType != null && MuseProxyServerUtils.equals("TRIAL", newLicenseType, true)){

                // rejecting installing TRIAL licenses when the current one is TRIAL also
                throw new InvalidMuseProxySerialException(MuseProxySerial.getCannotInstallLicenseDueToTrialType());
            }

        }

        // 1) check lifespan in a programmatically manner in order to throw an exception explaining the reason
        boolean lifeSpanValidity = newMuseProxySerial.checkLifeSpanValidity();

        // A serial outside its validity period is rejected with a message built from that serial.
        if(!lifeSpanValidity){
            throw new InvalidMuseProxySerialException(MuseProxySerial.getCannotInstallLicenseDueToLifespanValidity(newMuseProxySerial));
        }//end - if

        // 2) check upgrade versions in a programmatically manner in order to throw an exception explaining the reason
        boolean upgradeValidity = newMuseProxySerial.checkUpgradeValidity();

        if(!upgradeValidity){

            String invalidErrorMessageShort = "Serial Number Upgrade or Version not covering this proxy version.";

            // Which upgrade message is used depends on whether the serial has an upgrade-from
            // date; without one the failure is described as a version mismatch, naming the version
            // when it is known.
            if(newMuseProxySerial.getUpgradeFromDate() != null && newMuseProxySerial.getUpgradeFromDate().length() > 0){

                invalidErrorMessageShort = "The provided serial number was not installed: " + MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE;

            }else{
                String versionSN = newMuseProxySerial.getVersion();

                if(versionSN != null){
                    invalidErrorMessageShort = "The provided serial number with version, " + versionSN + ", was not installed: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS;
                }else{
                    invalidErrorMessageShort = "The provided serial number was not installed: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS;
                }//end - if
            }//end - if

            throw new InvalidMuseProxySerialException(invalidErrorMessageShort);
        }//end - if

        // 3) check "disabled" flag
        if(!newMuseProxySerial.isEnabled()){
            // Reached only after lifespan and upgrade checks pass, so a disabled serial that is
            // also expired reports the expiry instead.
            throw new InvalidMuseProxySerialException("The provided serial number was not installed: The Serial Number is disabled.");
        }//end - if
    }//end of validateNewLicenseInstall

    /**
     * Constructs the License Information page.
     */
    private void constructLicenseInformationPage(){

        // The serial's XML is appended first, and the checks below add warning or invalid-license
        // children to this same element.
        Element snPropertiesElement = MuseProxy.getMuseProxySerial().toXml(adminPageDocument);

        adminPageDocument.getDocumentElement().appendChild(snPropertiesElement);

        MuseProxySerial currentMuseProxySerial = MuseProxy.getMuseProxySerial();

        // Without a current serial nothing else is added and pageContent is left unset for this
        // call.
        if(currentMuseProxySerial == null){
            return;
        }//end - if

        boolean isLifeSpanValid = currentMuseProxySerial.checkLifeSpanValidity();
        boolean isUpgradeValid  = currentMuseProxySerial.checkUpgradeValidity();
        boolean isEnabled       = currentMuseProxySerial.isEnabled();

        // The refresher is given the lifespan validity observed now.
        MuseProxy.getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState(isLifeSpanValid);

        if(isLifeSpanValid && isUpgradeValid && isEnabled){
            Date spEndDate = (Date)currentMuseProxySerial.getEndDate();

            if(spEndDate != null){
                // The warning window covers 0 to EXPIRY_WARNING_DURATION_IN_DAYS remaining days
                // inclusive, e.g. 90 days left warns and 91 does not; a negative count adds
                // nothing.
                int remainingDays = (int)currentMuseProxySerial.getRemainingDays();

                if(remainingDays >= 0 && remainingDays <= EXPIRY_WARNING_DURATION_IN_DAYS){
                    Element expiryWarningElement = adminPageDocument.createElement("PROPERTIES_EXPIRY_WARNING");
                    snPropertiesElement.appendChild(expiryWarningElement);

                    String message = "The Serial Number will expire on " + MuseProxyDateUtils.formatDate(spEndDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE);
                    String formattedRemainingDays = "";

                    // Worked examples: 1 gives " (1 day remaining)", while 0 and 45 give " (0 days
                    // remaining)" and " (45 days remaining)"; the sentence always ends with a
                    // period.
                    if (remainingDays == 0) {
                        formattedRemainingDays = "" + remainingDays + " days";
                    } else if (remainingDays == 1){
                        formattedRemainingDays = "" + remainingDays + " day";
                    } else if (remainingDays > 1) {
                        formattedRemainingDays = "" + remainingDays + " days";
                    }

                    if (formattedRemainingDays.length()>0) {
                        formattedRemainingDays = " (" + formattedRemainingDays + " remaining)";
                        message += formattedRemainingDays;
                    }

                    message += ".";

                    expiryWarningElement.appendChild(adminPageDocument.createTextNode(message));
                }
            }
        }else{

            String invalidErrorMessage      = "";
            String invalidErrorMessageShort = "";

            // Only the first failing check picks the texts, in the order lifespan, upgrade or
            // version, enabled; the disabled case uses one text for both the long and the short
            // form.
            if(!isLifeSpanValid){
                invalidErrorMessage      = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
                invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT;
            }else if(!isUpgradeValid){
                if(MuseProxy.getMuseProxySerial().getUpgradeFromDate() != null && MuseProxy.getMuseProxySerial().getUpgradeFromDate().length() > 0 ){
                    invalidErrorMessage      = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
                    invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR_SHORT;
                }else {
                    String versionSN = MuseProxy.getMuseProxySerial().getVersion();

                    if(versionSN != null){
                        invalidErrorMessage      = "The installed serial number version: " + versionSN +" generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                        invalidErrorMessageShort = "The installed serial number version: " + versionSN +" generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT;
                    }else{
                        invalidErrorMessage      = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                        invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT;
                    }//end - if
                }
            }else if(!isEnabled){
                    invalidErrorMessage      = MuseProxySerial.SERIAL_NUMBER_DISABLED_ERROR;
                    invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_DISABLED_ERROR;
            }//end - if

            // Both the long and the short text are attached as separate children of the serial
            // element.
            Element isInvalidMessageElement = adminPageDocument.createElement("LICENSE_KEY_IS_INVALID");
            snPropertiesElement.appendChild(isInvalidMessageElement);

            isInvalidMessageElement.appendChild(adminPageDocument.createTextNode(invalidErrorMessage));

            Element isInvalidShortMessageElement = adminPageDocument.createElement("LICENSE_KEY_IS_INVALID_SHORT");
            snPropertiesElement.appendChild(isInvalidShortMessageElement);

            isInvalidShortMessageElement.appendChild(adminPageDocument.createTextNode(invalidErrorMessageShort));
        }//end - if

        reply.setHeaderField("Content-Type", "text/html");
        // Rendered as HTML through the license information stylesheet; in the upload path this
        // result is replaced afterwards by the update stylesheet.
        pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, "ProxyAdminAboutLicenseInformation.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }//end of constructLicenseInformationPage

    /**
     * Constructs the License Agreement page.
     */
    private void constructLicenseAgreementPage(){

        // The path with the ${MUSE_HOME} placeholder is handed to showFile, whose returned node is
        // appended to the document and rendered by the agreement stylesheet.
        Node fileElement = WebModuleAdministrator.showFile("${MUSE_HOME}/proxy/License.txt", null, adminPageDocument, true, false, false);

        adminPageDocument.getDocumentElement().appendChild(fileElement);

        reply.setHeaderField("Content-Type", "text/html");
        pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, "ProxyAdminAboutLicenseAgreement.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }//end of constructLicenseAgreementPage

    /**
     * Returns the page.
     *
     * @return the page content as UTF-8 bytes, or null if there is no content.
     */
    @Override
    public byte [] getPage(){
        // Null when no content has been produced; otherwise the page text is encoded as UTF-8
        // bytes.
        if (pageContent==null) return null;
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }//end of getPage

    /**
     * Returns a String as lowercase hex string from the HMAC Digest for the specified value and secret
     * using the specified algorithm.
     *
     * @param  value the value to sign
     * @param  secret the secret used as HMAC key
     * @param  algorithm the HMAC algorithm
     *
     * @return the HMAC digest in lowercase hex format, or null if it cannot be computed
     */
    public static String getHmacDigest(String value, String secret, String algorithm) {
        String digest = null;

        try {
            // The secret's UTF-8 bytes form the key, and the same algorithm name selects both the
            // key spec and the Mac, e.g. "HmacSHA256".
            SecretKeySpec key = new SecretKeySpec((secret).getBytes("UTF-8"), algorithm);

            Mac mac = Mac.getInstance(algorithm);
            mac.init(key);

            // The value is signed as its UTF-8 bytes.
            byte[] bytes = mac.doFinal(value.getBytes("UTF-8"));

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte is masked to 0–255 and written as two lowercase hex digits, padding
                // single digits, e.g. 0x0A gives "0a" and -1 gives "ff"; a 32-byte HmacSHA256
                // result becomes 64 characters.
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch(UnsupportedEncodingException uex) {
          // An unsupported encoding, an unusable key or an unknown algorithm is logged and leaves
          // the result null.
          MuseProxy.log(1, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(uex));
        } catch(InvalidKeyException uex) {
          MuseProxy.log(1, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(uex));
        } catch(NoSuchAlgorithmException uex) {
          MuseProxy.log(1, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(uex));
        }

        return digest;
     }//end of getHmacDigest

    /**
     * Creates a document represented by an xml with rewriting filter.
     * <br/>
     * The xml document has the following format:
     * <code>
     * <FILTER>
     *     <FIND>
     *         ...
     *     </FIND>
     *     <REPLACE>
     *         ...
     *     </REPLACE>
     * </FILTER>
     * </code>
     *
     * @param parameters the request parameters holding the FIND, REPLACE, scope, rewrite and valueRewrite values.
     *
     * @return {@link Document}  xml document with the find and replace entries added.
     */
    public static Document createDocumentFilter(LinkedHashMap<String,List<String>> parameters) {
        // Create document for filter
        Document doc = ICEXmlUtil.createXmlDocument();
        // The outer catch handles DOM errors while creating the root element; failures while
        // adding rows are absorbed by the inner catch.
        try {

                Element filterElement = doc.createElement("FILTER");
                doc.appendChild(filterElement);
                List<String> finds = parameters.get("FIND");
                List<String> replaces = parameters.get("REPLACE");
                List<String> scopes = parameters.get("scope");
                List<String> rewrites = parameters.get("rewrite");
                List<String> valueRewrites = parameters.get("valueRewrite");

                // If any of the five parallel lists is missing, the document holds only an empty
                // FILTER element.
                if (finds == null || replaces == null || scopes == null || rewrites == null || valueRewrites == null) {
                    return doc;
                }
                try {
                    // useCdata is kept as user data on the document and later tells
                    // convertDocumentToString how to serialize; it starts as "true" and is cleared
                    // by any row containing non-ASCII text.
                    doc.setUserData("useCdata",  "true",  null);
                    // The row count comes from FIND, so every other list needs at least as many
                    // entries; a shorter list throws inside the loop, the inner catch ends row
                    // building, and the rows already appended remain.
                    int n = finds.size();
                    for (int i = 0; i < n; i++) {
                          String find = finds.get(i);
                          String replace = replaces.get(i);
                          String scope = scopes.get(i);
                          String rewrite = rewrites.get(i);
                          String valueRewrite = valueRewrites.get(i);

                          Element findElem = doc.createElement("FIND");
                          findElem.setTextContent(find);
                          Element replElem = doc.createElement("REPLACE");
                          replElem.setTextContent(replace);
                          // Comparing the UTF-8 byte length with the char length detects non-ASCII
                          // text, e.g. "é" is 1 char but 2 bytes.
                          if (find.getBytes("UTF-8").length!=find.length() || replace.getBytes("UTF-8").length!=replace.length()) {
                            doc.setUserData("useCdata",  null,  null);
                          }
                          if (!scope.isEmpty()) {
                            findElem.setAttribute("scope", scope);
                          }
                          // rewrite names the attribute set on REPLACE and valueRewrite gives its
                          // value; the attribute is added only when both are non-empty.
                          if (!rewrite.isEmpty() && !valueRewrite.isEmpty()) {
                            replElem.setAttribute(rewrite, valueRewrite);
                          }
                          // Line separators and two-space indents are inserted as text nodes so
                          // the serialized GENERATED_XML shows one element per line, with a final
                          // newline after the last row.
                          filterElement.appendChild(doc.createTextNode(System.getProperty("line.separator")+"  "));
                          filterElement.appendChild(findElem);
                          filterElement.appendChild(doc.createTextNode(System.getProperty("line.separator")+"  "));
                          filterElement.appendChild(replElem);
                          if (i+1 == n) {
                            filterElement.appendChild(doc.createTextNode(System.getProperty("line.separator")));
                          }
                    }
                } catch (Throwable ex) {
                }

            } catch (DOMException e) {
                MuseProxy.log(1, null, "Error in createDocumentFilter() method: " + MuseProxyServerUtils.getStackTrace(e));
        }

        return doc;
    }

    /**
     * Converts a DOM Document to a String object.
     *
     * @param   doc    The input document.
     * @return              The String from DOM Document.
     * @throws              TransformerException.
     */
    private static String convertDocumentToString(Document doc) throws TransformerException {

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // With useCdata set, FIND and REPLACE content is written as CDATA in UTF-8; otherwise
            // US-ASCII output is requested.
            if (Boolean.valueOf((String)doc.getUserData("useCdata"))) {
              transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS,"FIND REPLACE");
              transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            } else {
              transformer.setOutputProperty(OutputKeys.ENCODING,"US-ASCII");
            }
            // The XML declaration is requested to be omitted.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            // In the US-ASCII case a leading declaration for that encoding is stripped if one was
            // written anyway, so both modes return only the FILTER markup.
            if (!Boolean.valueOf((String)doc.getUserData("useCdata"))) {
                if (writer.getBuffer().indexOf("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>")==0) {
                  return writer.getBuffer().substring("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>".length());

                }
            }
            return writer.getBuffer().toString();
    }

  /**
   * Standalone entry point that prints the URL encoding of a sample string, e.g. "my param"
   * becomes "my+param".
   */
  public static void main(String []args) {
      try {
        System.out.println(URLEncoder.encode("my param", "UTF-8"));
      } catch (UnsupportedEncodingException uex) {uex.printStackTrace();}
  }
}//end of AjaxReply
