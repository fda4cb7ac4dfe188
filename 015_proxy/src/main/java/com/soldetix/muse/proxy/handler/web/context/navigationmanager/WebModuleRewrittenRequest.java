package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.Copy;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.Https;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyChainingDetailsLevel;
import com.soldetix.muse.proxy.core.ProxyChainingDetailsManager;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.core.ServersManager;
import com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken;
import com.soldetix.muse.proxy.filter.MuseUID;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetailType;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetails;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;
import com.soldetix.muse.proxy.io.SourceObjectStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLM;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;
import com.predic8.membrane.core.transport.http.WebSocketStreamPump;
import com.predic8.membrane.core.transport.ws.WebSocketFrame;
import com.predic8.membrane.core.transport.ws.WebSocketFrameHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This handler knows how to recognize the Navigation Manager specific requests.<br>
 * A Navigation Manager (MNM) specific request is a request having the MNM specific parameters.<br>
 * It handles only MNM specific requests.<br>
 * This autonomous component knows and does all the work needed in order to process a Navigation Manager specific request and the results of such a request.<br>
 * This handler uses a {@link NavigationSessionProcessor} instance in order to do the entire processing of the session.
 * 
 */
public abstract class WebModuleRewrittenRequest extends WebModule {

    /**
     * Message used when the client closed the connection before reading the whole response.
     */
    protected static final String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

    /**
     * This constant holds the maximum number of times an 
     * {@link #handledRequest} can be issued.<br>
     *
     * When a reply requests an NTLM authentication scheme the request is reissued accordingly
     * (with the NTLM_Type1 token for the first 401 reply and with the NTLM_Type3 token for the second 401 reply received). 
     */
    public static final int MAXIMUM_RETRIES_NUMBER = 2;

    /**
     * This constant holds the maximum number of times an 
     * {@link #handledRequest} can be issued when a Digest or WWW NTLM authentication scheme is encountered.
     */
    public static final int MAXIMUM_RETRIES_NUMBER_FOR_DIGEST = 3;

    private Filter[] filterList;

    /**
     * Whether the client connection is kept alive after the reply is sent.
     *
     * Default value is set to false - the connection is closed after replying to the client.
     */
    protected boolean keepAlive = false;
    
    /**
     * content length in bytes.
     */
    private int contentLength = -1;
    
    /**
     * connection to be used when replying to the client.
     */
    private Client clientConnection = null;

    private Cache cache = null;

    private boolean specificCache = false;
    /**
     * JAAS Context to be used when authenticating and authorizing an user.
     */
    protected String jaasContext;
    /**
     * JAAS Context User Group to be used when authorizing an user.
     */
    protected String jaasUserGroup;
    protected String defaultJaasUserName = null;
    protected boolean logUID = false;
    protected String defaultJaasUserPassword = null;
    public String USER_NAME_PARAMETER = "_rwpLogonUserName";
    public String USER_PASSWORD_PARAMETER = "_rwpLogonUserPassword";
    /**
     * Component that does all the work needed in order to process a Navigation Manager specific request and the results of such a request.<br>
     * 
     */
    protected NavigationSessionProcessor navigationSessionProcessor = null;
    
    protected IPRule[] remotePorts = null;

    private static final String REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME = "RequestUpdatedByAccessDetailsRemoval";
    
    /**
     * Constructs a Navigation Manager specific handler.
     * 
     * @param parentWebContext web context that owns this module
     */
    public WebModuleRewrittenRequest(WebContext parentWebContext) {
        super(parentWebContext);        
    }

    protected void process() throws Exception {

        Request originalRequest = (Request) handledRequest.clone();
        
        if (!transformRewrittenRequest()) {
        	
            String messageKey = "LINK_CANNOT_BE_INTERPRETED";
            String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_ID"));            
            reply = constructErrorReply(503, message, messageKey);
            getParentHandler().setReply(reply);

            reply = getParentHandler().getReply();
            markReplyForSending(reply);
        
            keepAlive = false;

            return;
        }
        
        String contentType = ((String)(handledRequest.getAttribute("MUSE_CONTENT_TYPE_KEYWORD")));
        if ((contentType != null) && (contentType.length() > 0) && (contentType.equals("favicon"))) {
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "] Responding with 'Not Found' for: \"" + handledRequest.getURL() + "\".");
        	String messageKey = "RESOURCE_NOT_FOUND";
            String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, handledRequest.getURL());
            reply = constructErrorReply(404, message, messageKey);
            getParentHandler().setReply(reply);

            reply = getParentHandler().getReply();
            markReplyForSending(reply);
        
            keepAlive = false;

            return;
        }

        navigationSessionProcessor = new NavigationSessionProcessor(this, handledRequest);
        
        navigationSessionProcessor.processRequest(this.remotePorts);
        try {
            if (navigationSessionProcessor.processResult()) {
                reply = navigationSessionProcessor.getReply();
                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();
                markReplyForSending(reply);
                return;
            }
        } catch (MuseProxySerialLimitReachedException e) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
            
            reply = constructNotFoundErrorReply(handledRequest.getURL());            
            getParentHandler().setReply(reply);

            markReplyForSending(reply);
            
            return;
        }

        RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult authenticationResult = verifyRequestAuthentication(true);
        
        if (authenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {
            try {
                validateClientSession();
            } catch (MuseProxySerialLimitReachedException e) {
                MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                
                reply = constructNotFoundErrorReply(handledRequest.getURL());
                getParentHandler().setReply(reply);

                markReplyForSending(reply);
                
                return;
            }
                        
            //session exists so update it
            AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
            extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);
            
            String authenticationTokenId = (String) authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN);
            if (authenticationTokenId != null && authenticationTokenId.length() > 0) {
                AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(authenticationTokenId);
                if (authenticationToken != null) {
                    authenticationToken.updateLastAccessedTime();
                }
            }
            
            if ((handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME) != null) &&
                (handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME).equals("true")) && 
                ("POST".equals(handledRequest.getCommand()))) {
                Map<String, List<String>> postParameters = handledRequest.getPOSTParameters(false);
                if ((postParameters.size() == 0)) {
                	handledRequest.setData(null);
                	handledRequest.updateStatusLine();
                }
            }
            
            try {
                processNavigationRequest();
            } finally {
                parentRequestHandler.setKeepAlive(keepAlive);
            }
        }
        else {
            //return original request so we can fill in the LogonForm if any
            handledRequest = originalRequest;
            
            reply = constructAuthenticationReply();
            getParentHandler().setReply(reply);
            
            reply = getParentHandler().getReply();
            markReplyForSending(reply);
        }
    }        

    /**
    * This method takes the initial request and transforms it into a valid request to be processed by this handler.
    * Depending on the URL type, some updates inside the @see #handledRequest are done.
    *
    * @return true if the request is MNM specific and was transformed, false otherwise
    */
    protected boolean transformRewrittenRequest() {
        
        handledRequest.removeAttribute("NativeSiteURL");
        handledRequest.removeAttribute("NativeSiteHost");
        
        // Keep track of requested location (which can have changed after filtration has been applied)
        handledRequest.setAttribute("RequestedLocation", handledRequest.getURL());

        // Reset this flag at first  so it doesn't get the value from the previous request (in case persistent connection
        // is used and we have more than one request through this handler instance)
        handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "false");
        
        // Reset the redirect flag so it doesn't get the value from the previous request
        handledRequest.setAttribute("RequireRedirectToOriginalSite", "false");
        
        handledRequest.setAttribute("FatalErrorEncountered", "false");
        
        handledRequest.setAttribute("NavigationManagerAddress", "");

        String requestURL = handledRequest.getURL();
        
        HashMap<String, String> museKeywords = new HashMap<String, String>();
        String nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType2(handledRequest.getURL(), museKeywords, null);            

        String museHost = (String)museKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        String navigationManagerAddressT23 = "";
        boolean type3 = false;
        if ((museHost == null || museHost.trim().length() == 0)) {
            LinkedList<String> proxyFQDNs = new LinkedList<String> ();
        	proxyFQDNs.addAll((List<String>)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
        	
        	ClientSession cSession = handledRequest.getSession();
        	if (cSession != null) {
                String proxyFQDN = (String) cSession.getProperty("", "MyHostAddress");
                if (proxyFQDN != null && proxyFQDN.length() > 0) {
                    URL proxyFQDNURL = null;
                    try {
                        proxyFQDNURL = new URL("http://" + proxyFQDN);
                        proxyFQDN = proxyFQDNURL.getHost();
                    } catch (MalformedURLException e) {}
                    if (!((Set<String>)(MuseProxy.getOptions().get("SERVER_NAMES_SET"))).contains(proxyFQDN)) {
                        proxyFQDNs.add(proxyFQDN);
                    } else if (proxyFQDNs.size() > 1 && !proxyFQDN.equals(proxyFQDNs.getFirst())) {
                        proxyFQDNs.addFirst(proxyFQDN);
                    }
                }
        	}
        	
            String hostReq = handledRequest.getHeaderField("Host");
            URL urlHostReq = null;
            int portReq = -1;
            try {
                urlHostReq = new URL("http://" + hostReq);
                portReq = urlHostReq.getPort();
            } catch (MalformedURLException e) {}
		
            Iterator<String> iterator = proxyFQDNs.iterator();
            String proxyFQDN;
            while (iterator.hasNext()) {
                proxyFQDN = iterator.next();
            
                if (urlHostReq != null) {
                    URL urlOrig;
                    try {
                        urlOrig = new URL("http://" + proxyFQDN);
                        if (portReq != -1)
                            proxyFQDN = urlOrig.getHost() + ":" + portReq;
                        else
                            proxyFQDN = urlOrig.getHost();
                    } catch (MalformedURLException e) {}     			
                }
        	
                museKeywords.clear();
                museKeywords.put("rwpm", "");
                nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType3(handledRequest, museKeywords, null, proxyFQDN);

                museHost = (String)museKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                if (museHost != null && museHost.length() > 0) {
                    // if it is Type3 it is useless to look for new Urls, as we can't return a Type2
                    navigationManagerAddressT23 = proxyFQDN;
                    type3 = true;

                    // use the matched proxy name as the Host header
                    handledRequest.setHeaderField("Host", navigationManagerAddressT23);

                    if (museHost.startsWith("rwpm")) { // seems to be Type3 after T2 rewrite
                        String nsid=(String)museKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                        if (nsid != null) {
                            boolean stat = true;
                            WebModuleApplication.MinConfig cfg = null;
                            if (cSession != null) {
                                NavigationSession ns = cSession.getNavigationSession(nsid);
                                if (ns != null) {
                                    stat = false;
                                    cfg = (WebModuleApplication.MinConfig) ns.getProperty("MC", true);
                                }
                            }
                            WebModuleApplication wma[]=new WebModuleApplication[1];
                            if (stat) cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);
                            String resURL = MuseProxyServerUtils.postMapHost(cfg, museHost, nativeSiteURL);
                            if (nativeSiteURL.equals(resURL)) { // not found
                                if (wma[0]==null || cfg == null) cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);
                                if (cfg != null && cfg.linkout == true) {
                                    nativeSiteURL = MuseProxyServerUtils.postMapHostGlobal(wma[0].getHostReplace(), museHost, nativeSiteURL);
                                }
                                if (nativeSiteURL.equals(resURL)) { // not found
                                    int col = museHost.indexOf(':');
                                    String shortMuseHost = museHost;
                                    if (col != -1) {
                                        shortMuseHost = museHost.substring(0,col);
                                    }
                                    String realHost = MuseProxy.getDynHostMapping().get(shortMuseHost);
                                    if (realHost != null) {
                                        nativeSiteURL = nativeSiteURL.replaceFirst("\\Q://"+shortMuseHost+"\\E", "://" + realHost);
                                    }
                                }
                            } else {
                                nativeSiteURL = resURL;
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            navigationManagerAddressT23 = handledRequest.getHeaderField("Host");
        }

        if (museHost != null && museHost.length() > 0) {
            // the request is Type2 or Type3
            if (navigationManagerAddressT23 != null && navigationManagerAddressT23.length() > 0) {
                handledRequest.setAttribute("NavigationManagerAddress",
                                            navigationManagerAddressT23);
            }

            // check if we have a valid mnm session keyword for this request
            String mnmSession = (String) museKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            if (mnmSession == null || mnmSession.length() == 0) {
                // MNMSessionId not found so we 'serve' a redirect to MNM Site
                handledRequest.setAttribute("RequireRedirectToOriginalSite", "true");
                handledRequest.setAttribute("Source", getClass().getName());
                type3 = false;
            }
            
            // Inject keywords found in muse request used by embedded components that know about MNM.
            for (int i=0, countNumber = Constants.KEYWORDS.length; i < countNumber; i++) {
                String value = (String)museKeywords.get(Constants.getProperty(Constants.KEYWORDS[i]));
                if (value != null && value.length() > 0) {
                    handledRequest.setAttribute(Constants.KEYWORDS[i], (String)value);
                }
            }

            // remove special encoded Host from the URL
            handledRequest.setURL(nativeSiteURL);
            
            // store the 'NativeSiteURL' in an attribute so that filters can access it
            handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);
            
            // store also the NativeSiteHost as an attribute so it is easy for filters to access the complete host information (host + port)
            // (without doing all the extraction/parsing stuff) 
            String nativeSiteHost = handledRequest.getHost();
            if (nativeSiteHost != null) {
                handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);
            }

            if (type3) {
                handledRequest.setAttribute("Type3", Boolean.TRUE.toString());
            }

            return true;
        }
        else {
            type3 = false;
            //check if it is Type 1 request
            HashMap<String, String> museParameters = new HashMap<String, String>();
            nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType1(handledRequest.getURL(), museParameters, null);            

            museHost = (String) museParameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
            
            if (museHost != null && museHost.length() > 0) {
                // the request is Type1
    
                // get and store navigation manager address as attribute (it is needed to build Type 1 URLs
                // returned as redirect locations or as the content of href/src or other attributes in html content).
                String navigationManagerAddress = handledRequest.getHeaderField("Host");
                
                if (navigationManagerAddress != null && navigationManagerAddress.length() > 0) {
                    handledRequest.setAttribute("NavigationManagerAddress",
                                                navigationManagerAddress);
                }
    
                // Add keywords found in url-encoded format in muse request used by embedded components that know about MNM.
                for (int i=0, countNumber = Constants.PREPEND_PARAMETERS.length; i < countNumber; i++) {
                    
                    // skip MUSE_FIRST_KEYWORD
                    if (Constants.getProperty(Constants.PREPEND_PARAMETERS[i]).equals(
                                Constants.getProperty("MUSE_FIRST_KEYWORD"))) {
                        continue;
                    }
                    
                    String value = (String)museParameters.get(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]));
                    if (value != null && value.length() > 0) {
                        handledRequest.setAttribute(Constants.PREPEND_PARAMETERS[i], (String)value);
                    }
                }
                
                for (int i=0, countNumber = Constants.APPEND_PARAMETERS.length; i < countNumber; i++) {
                    String value = (String)museParameters.get(Constants.getProperty(Constants.APPEND_PARAMETERS[i]));
                    if (value != null && value.length() > 0) {
                        handledRequest.setAttribute(Constants.APPEND_PARAMETERS[i], (String)value);
                    }
                }
    
                // Store the Type1 URL, so that the Set-Cookie filter can access it and properly set the Set-Cookie 'Path' attribute.
                handledRequest.setAttribute("T1URL", handledRequest.getURL());
    
                // Remove parameters
                handledRequest.setURL(nativeSiteURL);
                
                // store the 'NativeSiteURL' in an attribute so that filters can access it
                handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);
                
                // store also the NativeSiteHost as an attribute so it is easy for filters to access the complete host information (host + port)
                // (without doing all the extraction/parsing stuff) 
                String nativeSiteHost = handledRequest.getHost();
                if (nativeSiteHost != null) {
                    handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);
                }
                
                // mark that a redirect to the Type1 encoded location needs to be done after the Request Filters
                // are applied and we get the Reply to the transformed Request.
                handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "true");
                handledRequest.setAttribute("Source", getClass().getName());
                
                //need to redirect
                return true;
            } else {
                //verify if referer field is defined -> in this case reconstruct path to current page and return redirect if needed
                if (handledRequest.containsHeaderField("Referer")) {
                    String referer = handledRequest.getHeaderField("Referer");
                    if (referer == null) {
                        referer = "";
                    }                    
                    HashMap<String, String> refererKeywords = new HashMap<String, String>();
                    MuseProxyServerUtils.unrewriteURLFromType2(referer, refererKeywords, null);
                    
                    museHost = (String)refererKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                    if (museHost != null && museHost.length() > 0) {
                        String navigationSessionID = (String)refererKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                        if (navigationSessionID != null && navigationSessionID.length() > 0) {
                            handledRequest.setNavigationSessionID(navigationSessionID);
                            handledRequest.setAttribute("MNM_SESSION_KEYWORD", (String)navigationSessionID);
                        }
                        
                        String museProtocol = (String)refererKeywords.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
                        if (museProtocol == null || museProtocol.length() == 0) {
                            museProtocol = "http";
                        }
    
                        handledRequest.setAttribute("MUSE_PROTOCOL_KEYWORD", (String)museProtocol);

                        String museProxyID = (String)refererKeywords.get(Constants.getProperty("ID_KEYWORD"));
                        if (museProxyID != null && museProxyID.length() > 0) {
                            handledRequest.setAttribute("ID_KEYWORD", (String)museProxyID);
                        }

                        String navigationManagerAddress = handledRequest.getHeaderField("Host");
                        if (navigationManagerAddress != null && navigationManagerAddress.length() > 0) {
                            navigationManagerAddress = navigationManagerAddress.trim();
                            handledRequest.setAttribute("NavigationManagerAddress", navigationManagerAddress);
                            
                            museProxyID = MuseProxyServerUtils.getMuseProxyID(handledRequest);
                            navigationSessionID = MuseProxyServerUtils.getNavigationSessionID(handledRequest);
                            HashMap<String, String> newMarkers = new HashMap<String, String>();
                            newMarkers.put(Constants.getProperty("ID_KEYWORD"), museProxyID);
                            newMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
                            newMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), museHost);
                            
                            // Prepend protocol and host to nativeSiteURL if missing
                            String[] supportedProtocols = {"http://", "https://"};
                            boolean foundSupportedProtocol = false;
                            for (int i = 0; i < supportedProtocols.length; i++) {
                                String currentSupportedProtocol = supportedProtocols[i];
                                if (nativeSiteURL.startsWith(currentSupportedProtocol)) {
                                    foundSupportedProtocol = true;
                                    break;
                                }
                            }
                            
                            if (!foundSupportedProtocol) {
                            	if (!nativeSiteURL.startsWith("/")) {
                            		nativeSiteURL = "/" + nativeSiteURL;
                            	}                                
                                nativeSiteURL = museProtocol + "://" + museHost + nativeSiteURL;
                            }
                            
                            requestURL = nativeSiteURL;
                            requestURL = MuseProxyServerUtils.rewriteMNMUrl(requestURL, newMarkers, navigationManagerAddress, MuseProxyServerUtils.getProtocolForRequest(handledRequest), null, null);
                            
                            MuseProxy.log(2, this, "Unrewritten URL was rewritten from Referer: \n" +
                            				"Request IP: " +  handledRequest.getClient().getInetAddress().getHostAddress() + "\n" +
                            				"Initial URL: " + handledRequest.getAttribute("RequestedLocation") + "\n" +
                            				"Referer URL: " + referer + "\n" +
                            				"Rewritten URL obtained: " +  requestURL);
                            
                            handledRequest.setURL(requestURL);
                            // a client that gets a clone of the referer's navigation session is redirected to this location
                            handledRequest.setAttribute("RequestedLocation", requestURL);
                            
                            // store the 'NativeSiteURL' in an attribute so that filters can access it
                            handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);
                            
                            // store also the NativeSiteHost as an attribute so it is easy for filters to access the complete host information (host + port)
                            // (without doing all the extraction/parsing stuff) 
                            String nativeSiteHost = museHost;
                            if (nativeSiteHost != null) {
                                handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);
                            }
                            
                            // mark that a redirect to the Type1 encoded location needs to be done after the Request Filters
                            // are applied and we get the Reply to the transformed Request.
                            handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "true");
                            handledRequest.setAttribute("Source", getClass().getName());
                            
                            //need to redirect
                            return true;
                        }
                        return true;
                    }                            
                }
                else {
                    // the request is NOT MNM Specific                    
                    return false;
                }
            }
        }
        
        return false;
    }

    protected boolean processNavigationSession() throws MuseProxySerialLimitReachedException {
        if (navigationSessionProcessor != null && navigationSessionProcessor.processResult()) {
            reply = navigationSessionProcessor.getReply();
            getParentHandler().setReply(reply);
            reply = getParentHandler().getReply();
            markReplyForSending(reply);

            // the connection is not kept alive after a navigation session reply
            keepAlive = false;                
            return true;
        }
        
        return false;        
    }
    
    protected void extractAuthenticationAccessDetailsFromRequest(Request request, AuthenticationAccessDetails authenticationAccessDetails) {
        boolean authenticationAccessDetailsRemoved = false;
        
        List<String> requestUserNameParameterValues = request.removePOSTParameter(USER_NAME_PARAMETER, true);
        if ((requestUserNameParameterValues != null) && (!requestUserNameParameterValues.isEmpty())) {
            String firstUserNameParameterValue = (String) requestUserNameParameterValues.get(0);
            authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_NAME, firstUserNameParameterValue);
            
            authenticationAccessDetailsRemoved = true;
        }

        List<String> requestUserPasswordParameterValues = request.removePOSTParameter(USER_PASSWORD_PARAMETER, true);
        if ((requestUserPasswordParameterValues != null) && (!requestUserPasswordParameterValues.isEmpty())) {
        		String firstUserPasswordParameterValue = (String) requestUserPasswordParameterValues.get(0);
        		authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD, firstUserPasswordParameterValue);
        		
        		authenticationAccessDetailsRemoved = true;
        }
        
        if (MuseProxy.getFilterManager().isEnabled(MuseUID.class.getName())) {
            String uid = (String)request.getAttribute("SESSION_UID_PARAMETER");
            if (uid == null) {
                NavigationSession navigationSession = request.getNavigationSession();
                if (navigationSession != null) {
                  uid = (String) navigationSession.getProperty("UID", true);
                }
            }
            
            if (uid != null) {
                authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.UID, uid);
            }
        }	    

        if (MuseProxy.getFilterManager().isEnabled(MuseProxyAuthenticationToken.class.getName())) {
            String authenticationTokenId = (String)request.getAttribute("AUTHENTICATION_TOKEN_PARAMETER");
            if (authenticationTokenId == null) {
                NavigationSession navigationSession = request.getNavigationSession();
                if (navigationSession != null) {
                  authenticationTokenId = (String) navigationSession.getProperty("AUTHENTICATION_TOKEN", true);
                }
            }
            
            if (authenticationTokenId != null) {
                authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN, authenticationTokenId);
            }
        }

        if (authenticationAccessDetailsRemoved) {
            request.setAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME, "" + authenticationAccessDetailsRemoved);
        }
    }
    
    protected Reply constructAuthenticationReply() {
        Reply reply = new Reply();

        Document loginPageDocument = ICEXmlUtil.createXmlDocument();
        Element loginPageRootElement = loginPageDocument.createElement("NAVIGATION_MANAGER");
        loginPageDocument.appendChild(loginPageRootElement);

        byte[] replyContent = null;
        
        AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
        extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);
        
        if ((authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME) != null) || 
            (authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD) != null)) {
            Element messageElement = loginPageDocument.createElement("MESSAGE");
            loginPageDocument.getDocumentElement().appendChild(messageElement);

            Element actionElement = loginPageDocument.createElement("ACTION");
            messageElement.appendChild(actionElement);
            actionElement.appendChild(loginPageDocument.createTextNode("Login"));

            Element resultElement = loginPageDocument.createElement("RESULT");
            messageElement.appendChild(resultElement);
            resultElement.appendChild(loginPageDocument.createTextNode("Fail"));
        }

        replyContent = constructNavigationLoginPage(loginPageDocument);
        
        reply.setStatusLine("HTTP/1.0 403 Forbidden");        
        addDefaultHeadersToReply(reply);
        reply.setHeaderField("Content-Type", "text/html");        
        reply.setHeaderField("Content-Length", replyContent.length);
        
        reply.setContent(new ByteArrayInputStream(replyContent));
            
        return reply;
    } 

    private byte[] constructNavigationLoginPage(Document document) {
        String stringContent = "";

        try {
            stringContent = applyStylesheet(
                document, "NavigationLogin.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        } catch (Exception e) {
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
        }

        return stringContent.getBytes();
    }    
    
    protected WebContextAuthentication authenticateRequest() {   
        WebContextAuthentication webContextAuthentication = null;
        
        String parentHandlerId = "";
        if (getParentHandler() != null) {
        	parentHandlerId = getParentHandler().getId();
        }
        
        AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
        extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);
        
        String requestJAASContext = jaasContext;
        String requestUserName = (String) authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME);
        String requestUserPassword = (String) authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD);
        String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
        String requestUserGroup = jaasUserGroup;
        String requestUserPort = handledRequest.getPort() + "";

        String requestUID = (String) authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.UID);
        String requestAuthenticationTokenId = (String) authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN);
               
    if ((((requestUserName == null) || (requestUserName.length() == 0)) && (defaultJaasUserName != null && defaultJaasUserName.length() > 0))) {
    	requestUserName = defaultJaasUserName;
    	requestUserPassword = defaultJaasUserPassword;
    }

        if (requestUserName == null || requestUserName.length() == 0) {
            requestUserName = jaasContext;
            requestUserPassword = "";
        }

        Authenticator authenticator = new Authenticator();
        authenticator.setConnectionId(parentHandlerId);
        authenticator.setJaasContext(requestJAASContext);
        authenticator.setUserName(requestUserName);
        authenticator.setUserPassword(requestUserPassword);
        authenticator.setUserAddress(requestUserAddress);
        authenticator.setUserGroup(requestUserGroup);
        authenticator.setRemotePort(requestUserPort);
        authenticator.setUid(requestUID);
        authenticator.setAuthenticationTokenId(requestAuthenticationTokenId);
        
        AuthenticationResult authenticationResult = authenticator.authenticateUser();

        if (authenticationResult.isAuthenticated()) {
        	
            ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");

            String webContextIdentifier = "";            
            WebContext parentWebContext = getParentWebContext();
            if (parentWebContext != null) {
                webContextIdentifier = parentWebContext.getIdentifier();
            }
            
            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);            
            webContextAuthentication.setAuthenticationResult(authenticationResult);            

            ClientSession cs = handledRequest.getSession();
            if ((requestUID != null) && (logUID) && (cs != null)) {
                cs.setUserIDInCtx(webContextIdentifier, requestUID);
            }
        }

        return webContextAuthentication;
    }
    
    protected void processNavigationRequest() throws Exception {
        clientConnection = getParentHandler().getClient();
        cache = getParentHandler().getCache();
        specificCache = false;
        if (Boolean.valueOf(MuseProxy.getOptions().getRawString("CACHE_SOURCE_IP")).booleanValue()) {
            cache = getRightIPCache (handledRequest, cache);
        }
        HttpRelay http = null;
        Handler parentHandler = getParentHandler();
        Object owner = parentHandler;
        boolean usedCache = false;
        boolean usedInternalReply = false;
        
        handledRequest.setAuthorized(true);
        
        parentHandler.getHttpMessagesTrace().clear();
        
        int retriesNumber = MAXIMUM_RETRIES_NUMBER;
        int currentReissuesCount = 0; // counts how many times {@handledRequest} has already been issued.

        boolean allowReusingConnection = getTargetKeepAlive();
        
        Request savedRequest = handledRequest;
        
        while (reply == null && (currentReissuesCount < retriesNumber)) {
        
            // reset operations related variables
            handledRequest = (Request)savedRequest.clone();            
            handledRequest.setAuthorized(true);
            currentReissuesCount++;            
            usedCache = false;
            usedInternalReply = false;
        
            boolean secure = false;
            
            // reset filters
            filterList = MuseProxy.getFilterManager().resetFilters();
            for (int i = 0; i < filterList.length; i++) {
                filterList[i].setHandler(parentHandler);
            }

            if (handledRequest.getCommand().equals("CONNECT")) {
                secure = true;
            } else {
                if (handledRequest.getURL().startsWith("/") ||
                    MuseProxyServerUtils.isURLProtocolRewritable(handledRequest.getURL()) ||
                    (MuseProxy.getOptions().getString("PROXY_HOST") != null && MuseProxy.getOptions().getString("PROXY_HOST").length() > 0)) {
                    
                } else {
                	String messageKey = "REQUEST_NOT_SERVED";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));

                    reply = constructErrorReply(HttpURLConnection.HTTP_BAD_REQUEST, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    
                    // closing the connection, just in case
                    keepAlive = false;
                    return;
                }
            }

            // before processing the request, update ClientSession.lastAccessedTime
            ClientSession session = handledRequest.getSession();
            if (session != null) {
                session.updateLastAccessedTime();
            }

            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE")) {            
                keepAlive = handledRequest.wantsKeepAlive();
            }
            else {
                keepAlive = false;
            }           

            //check session validity and rewrite URL if needed
            if (processNavigationSession()) {
                return;
            }
            
            NavigationSession applicationsNavigationSession = handledRequest.getNavigationSession();

            // try to get an application reply
            if (applicationsNavigationSession != null && applicationsNavigationSession.getProperty("APPLICATION_REQUEST_DATA", false) != null && !Boolean.valueOf((String)handledRequest.getAttribute("PreFlightI")).booleanValue()) {
                reply = new Reply();
                getParentHandler().setReply(reply);
                
                reply = getParentHandler().getReply();
                
                keepAlive = reply.setKeepAlive(keepAlive);
                
                // We need to update the HttpMessagePairs in the Handler
                parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
                
                usedInternalReply = true;
            }

            String upgrade = handledRequest.getHeaderField("Upgrade");
            if ((upgrade != null) && (upgrade.contains("websocket"))) {
                String connection = handledRequest.getHeaderField("Connection");
                if  (connection != null) {
                    boolean cond = false;
                    String[] tokens = connection.split(",");
                    for(String token : tokens) {
                        if (token.trim().equals("Upgrade")) {
                            cond = true;
                            break;
                        }
                    }
                    if (cond) {
                        handledRequest.setAttribute("UseWebsocket", "true");
                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] Detected websocket upgrade request: " + handledRequest.getURL());
                        if ((applicationsNavigationSession != null) && (Boolean.valueOf((String)applicationsNavigationSession.getProperty("WSAF", false)))) {
                        	handledRequest.removeHeaderField("Sec-WebSocket-Extensions");
                        }
                    }
                }
            }

            // apply request filters
            filterRequest();
    
            // stop processing if a filter encountered a fatal error
            if (handledRequest.getAttribute("FatalErrorEncountered") != null && handledRequest.getAttribute("FatalErrorEncountered").equals("true")) {
                keepAlive = false;
                return;
            }         

            //if not secure connection, check cache
            if (MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !secure) {
                Reply cachedReply = null;
                synchronized (cache) {
                    if (cache.IsCached(handledRequest)) {
                        cachedReply = cache.constructReply(handledRequest);
                    }
                }
                   
                if (cachedReply != null) {
                	reply = cachedReply;
                    getParentHandler().setReply(reply);
    
                    reply = getParentHandler().getReply();                    
                    keepAlive = reply.setKeepAlive(keepAlive);
                 
                    //we need to update the HttpMessagePairs in the Handler
                    parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
                    usedCache = true;                    
                }                
            }                

            if (handledRequest.getAttribute("Reason") != null && ((String)handledRequest.getAttribute("Reason")).equalsIgnoreCase("REDIRECT") && handledRequest.getAttribute("Location") != null) {                
                reply = constructRedirectReply(handledRequest);
                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();
            }
            else if (!usedCache && !usedInternalReply) {
                //create a new Relay                              
                try {
                    //create relay object
                    if (secure || "https".equalsIgnoreCase((String)handledRequest.getAttribute("MUSE_PROTOCOL_KEYWORD"))) {
                        //if HTTPS requested, use HttpsRelay and SSL Socket  
                        http = parentHandler.updateHttpRelay(RelaysCreator.createHttpsDecryptedRelay(
                                owner, handledRequest, parentHandler.getServer(), allowReusingConnection, true));
                    }
                    else {
                        // check if need to use NTLM with selected authentication mechanism -> if yes, then do not RESET connection;
                        // otherwise, the type2 message will be sent on a new connection to the Server and
                        // another type 1 would have to be sent.
                        boolean isNTLM = false;
                        byte ntlmNonce[] = null;
                        
                        try {
                            NavigationSession navigationSession = handledRequest.getNavigationSession();
                            if (navigationSession != null) {        
                                AuthorizationNTLM authorizationNTLM = (AuthorizationNTLM) navigationSession.getProperty("HTTP_AUTHORIZATION_NTLM", true);
                                if (authorizationNTLM == null) {
                                    authorizationNTLM = (AuthorizationNTLM) navigationSession.getProperty("PROXY_AUTHORIZATION_NTLM", true);
                                }
                                
                                if (authorizationNTLM != null) {
                                    isNTLM = true;
                                    
                                    if (authorizationNTLM.getType2Message() != null) {
                                        //get nonce (type2)
                                        ntlmNonce = authorizationNTLM.type2Nonce();
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(th));
                        }

                        if (isNTLM) {
                            if (ntlmNonce != null && ntlmNonce.length > 0) {
                                // reuse connection only if type3 message                                
                                if (http == null) {
                                    http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                                }
                            }
                            else {
                                // create a new connection for type1 message
                                http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), false));
                            }
                        }
                        else {
                            // If it is websocket, we need to make a direct connection to server or a tunnel through proxy chaining.
                            boolean normal = true;
                            
                            if (Boolean.valueOf((String)handledRequest.getAttribute("UseWebsocket"))) {
                                Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(handledRequest);
                                if (proxyDetails != null && proxyDetails.size() > 0) {
                                    String proxyHost = (String) proxyDetails.get("PROXY_HOST"); 
                                    int proxyPort = ((Integer) proxyDetails.get("PROXY_PORT")).intValue();
                                    if ((proxyHost != null && proxyHost.length() > 0) && (proxyPort > -1)) {
                                        normal = false;
                                    }
                                }
                            }                                
                            if (normal) {
                                http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                            }
                            else {
                                // For websocket we will make a tunnel (the same way we do for https through proxy chaining) and then make a transparent tunnel
                                // with upgrade
                                http = parentHandler.updateHttpRelay(RelaysCreator.createHttpsDecryptedRelay(owner, handledRequest, parentHandler.getServer(), false, false));
                            }
                        }                        
                    }
                }
                catch (UnknownHostException e) {
                	String messageKey = "TARGET_HOST_NOT_RESOLVED";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey);                    
                    
                    reply = constructErrorReply(503, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);   

                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    //closing the connection, might be unreachable
                    keepAlive = false;
                    return;
                }
                catch (ConnectException e) {
                	String messageKey = "TARGET_HOST_CANNOT_CONNECT";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey);
                  
                    reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);   

                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    //closing the connection, might be unreachable
                    keepAlive = false;
                    return;
                }
                catch (SocketTimeoutException e) {
                	String messageKey = "TARGET_HOST_TIMED_OUT";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey, Constants.getProperty("PRODUCT_NAME"));
                    reply = constructErrorReply(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);   

                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    //closing the connection, might be unreachable
                    keepAlive = false;
                    return;
                }
                
                //catching IOException (as not to allow propagation at the Handler level
                catch (IOException e) {
                	String messageKey = "TARGET_HOST_CANNOT_CONNECT";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey);
                                    
                    reply = constructErrorReply(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);   
                    
                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    //closing the connection, might be unreachable
                    keepAlive = false;
                    return;
                }

                if (http == null && reply == null) {
                    String messageKey = "LINK_CANNOT_BE_INTERPRETED";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey, Constants.getProperty("PRODUCT_ID"));

                    reply = constructErrorReply(503, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                                     
                    keepAlive = false;
                    return;
                }
                
                //catching Exception (as not to allow propagation at the Handler level)
                try {
                    //if relay was already created/ updated/restored
                    if (http != null) {                     
                        if (http instanceof Connection) {
                            ((Connection)http).removeCountingInputStreamListeners();
                        }
                        handledRequest.removeHopByHopHeaders();

                        NavigationSession navigationSession = handledRequest.getNavigationSession();
                        if (navigationSession != null) {
                            // Get parameter from Navigation session, if it needs to, will use the global settings for proxy chaining.
                            String proxyChainingDetailsLevel = (String) navigationSession.getProperty("PROXY_USED", true);
                            if ((proxyChainingDetailsLevel == null) || ((ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel()).equals(proxyChainingDetailsLevel))) {
                                //get username and password from global options
                                String proxyAuthorizationUserName = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
                                String proxyAuthorizationUserPassword = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");

                                //check if user name is present
                                if (proxyAuthorizationUserName != null && proxyAuthorizationUserName.length() > 0) {
                                    //compute Proxy-Authorization
                                    AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
                                    String proxyAuthorizationHeaderValue = authorizationBasic.computeAuthorization();
        
                                    if (proxyAuthorizationHeaderValue != null) {
                                        //add "Proxy-Authorization" to handledRequest
                                        handledRequest.setHeaderField("Proxy-Authorization", proxyAuthorizationHeaderValue);
                                    }
                                }
                            }
                        }
                                 
                        // set local server ip address for target connection
                        if (http instanceof Connection) {
                            ((Connection) http).setLocalServerIpAddress(parentHandler.getServerIP());                                                    
                        }            
                        
                        // keep only gzip and identity encodings when gzip is accepted, otherwise request no encoding
                        if (handledRequest.containsHeaderField("Accept-Encoding")) {
                            String encoding = handledRequest.getHeaderField("Accept-Encoding");
                            if (encoding.indexOf("gzip") != -1) {
                                handledRequest.setHeaderField("Accept-Encoding", "gzip, identity");
                            }
                            else {
                                handledRequest.setHeaderField("Accept-Encoding", "");
                            }
                        }
        
                        //send request
                        http.sendRequest(owner, handledRequest);
        
                        if (http instanceof Http) {
                            ((Http) http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                        }           
                        
                        boolean log = false;
                        
                        if ( handledRequest != null  && 
                            ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                            ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) ){
                            log = true;
                        }
                        
                        try {
                            //receive response from server
                            reply = http.recvReply(owner, handledRequest);
                            if (log) {
                                MuseProxy.getStatistics().log(200, this, "220", parentHandler.getId(), handledRequest.getFinalSize()+"", handledRequest.getCommand(), handledRequest.getProtocol(), handledRequest.getURL());
                            }
                            getParentHandler().setReply(reply);
                            
                            reply = getParentHandler().getReply();
                            if (reply != null) {
                                // Reset flag that will be set in Reply after the message target bytes are logged
                                reply.setAttribute("MessageTargetBytesInLogged", false);
                                // Log the reply received from the target if it is not IsInternalRequest
                                if ( handledRequest != null  && 
                                    ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                                    ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) ){         
                                    MuseProxy.getStatistics().log(200, this, "230", parentHandler.getId(), reply.getInitialSize()+"", reply.getStatusCode()+"");
                                }
                            }
                            //we need to update the HttpMessagePairs in the Handler                        
                            parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));

                            // remove "Server" header
                            reply.removeHeaderField("Server");
                            
                            String proxyAuthenticate = reply.getHeaderField("Proxy-Authenticate");
                            
                            if (proxyAuthenticate != null) {
                                if (proxyAuthenticate.trim().length() > 0) {
                                    //WHEN "Basic" authentication scheme is requested
                                    if (proxyAuthenticate.startsWith("Basic")) {
                                        //remove header
                                        reply.removeHeaderField("Proxy-Authenticate");
                                        
                                        //log and throw exception
                                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + "There was present the following HTTP header in the reply received from the target: '" + "Proxy-Authenticate" + ": " + proxyAuthenticate + "'. So the target did not authenticated the request.");                                        
                                        throw new Exception("The Proxy Chaining mechanism is not correctly configured. Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator and report the error encountered.");
                                    }
                                }                                
                            }                            
                        }
                        catch (SocketTimeoutException e) {
                            String messageKey = "READ_REPLY_TIMED_OUT";
                            String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey, Constants.getProperty("PRODUCT_NAME"));
                            
                            reply = constructErrorReply(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, message, messageKey);
                            getParentHandler().setReply(reply);

                            reply = getParentHandler().getReply();
                            markReplyForSending(reply);  
                            
                            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));                            
                            keepAlive = false;
                            return;
                        }
                        catch (SocketException se) {
                            // If SocketException or InterruptedIOException is thrown while the HTTP-Relay has nothing to receive or the
                            // read time outed, then the HTTP-Relay needs to be reopened.                            
                            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(se));
                            
                            // reset HTTP-Relay
                            parentHandler.updateHttpRelay(null);
                            
                            // reset HTTP-Relay local object
                            http.close();
                            http = null;
                            continue;
                        }
                        catch (InterruptedIOException e) {
                            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                            
                            // reset HTTP-Relay
                            parentHandler.updateHttpRelay(null);
                            
                            // reset HTTP-Relay local object
                            http.close();
                            http = null;
                            continue;
                        }                        
                    }
                }
                // catch RetryRequestException
                catch (RetryRequestException e) {
                    
                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
                        MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    }
                    
                    // clear HTTP-Relay
                    parentHandler.updateHttpRelay(null);
                    
                    // reset HTTP-Relay local object
                    http.close();
                    http = null;
                    
                    // the request must be reissued on a fresh connection so any connection reuse is dropped  
                    allowReusingConnection = false;
                    
                    //must set reply to null
                    reply = null;
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();                    
                    continue;
                }                
                //catching Exception (as not to allow propagation at the Handler level)
                catch (Exception e) {                    
                	String messageKey = "RELAY_EXCEPTION";
                    String message = ResourceBundleUtil.getLocalizedMessage(session, applicationsNavigationSession, messageKey, e.getMessage());
                    
                    reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message, messageKey);
                    getParentHandler().setReply(reply);

                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);   
                    
                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));                    
                    //closing connection, see notes from above
                    keepAlive = false;
                    return;
                }
            }

            /*
             * Saving the reply in a cache file. The cache file has the following format:
             *      
             *      STATUS LINE
             *      Key: Value    -----|   HEADERS
             *      Key: Value    -----|
             *      
             *      RAW CONTENT
             */
            
            boolean isChunked = reply.isChunked();
            
            if (!isChunked && MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && shouldBeCached(handledRequest) && !usedCache && (!cache.IsCached(handledRequest) && cache.startCaching(handledRequest, reply))) {
                reply.removeHopByHopHeaders();
                FileOutputStream fileOutputStream = cache.getFileOutputStream(handledRequest.getURL().toString());
                String s = null;
                Enumeration headers = reply.getHeaders();
                InputStream in = reply.getContent();
                
                try {
                    contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                } catch (NumberFormatException e) {}
    
                try {
                    if (fileOutputStream != null) {
                        if (headers.hasMoreElements()) {
                            s = reply.getStatusLine() + "\n";
                            fileOutputStream.write(s.getBytes());
                            
                            while (headers.hasMoreElements()) {
                                s = (String) headers.nextElement();
                                
                                // write all the values of the header with this name
                                int cnt = reply.getHeaderValueCount(s);
                                for (int i = 0; i < cnt; i++) {
                                    String ss = s + ": " + reply.getHeaderField(s, i) + "\n";
                                    fileOutputStream.write(ss.getBytes());
                                }
                            }
                            fileOutputStream.write("\n".getBytes());
                            
                            // write the content
                            parentHandler.copy(in, fileOutputStream, contentLength, true);
                        }                    
                        cache.AddToTable(handledRequest.getURL().toString());
                    }
                } catch (IOException e) {
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException ee) {
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    
                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
                        MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "DELETE incomplete entry from cache: " + handledRequest.getURL());
                    }
                    
                    cache.stopCaching(handledRequest, reply);
                    try {
                        cache.deleteCacheEntry(handledRequest.getURL());
                    } catch (Throwable ex) {}                
                    
                    //closing connection connection, see notes from above
                    keepAlive = false;
                    throw e;
                } catch (Exception e) {
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException ee) {
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    
                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    
                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
                        MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "DELETE incomplete entry from cache: " + handledRequest.getURL());
                    }
                    cache.stopCaching(handledRequest, reply);
                    try {
                        cache.deleteCacheEntry(handledRequest.getURL());
                    } catch (Throwable ex) {}                
                }
                finally {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ee) {
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    
                    // finish caching and serve the reply from the cache file
                    cache.stopCaching(handledRequest, reply);
                    
                    Reply tmpReply = cache.constructReply(handledRequest);
                    if (tmpReply != null) {
                    	reply = tmpReply;
                        
                        getParentHandler().setReply(reply);
                        reply = getParentHandler().getReply();
                        if (reply != null) {
                            keepAlive = reply.setKeepAlive(keepAlive);
                        }
                    }
                }
            }
        
            reply.setSession(handledRequest.getSession());
            reply.setNavigationSessionID(handledRequest.getNavigationSessionID());

            if (reply.headerCount() == 0) {
                String url = handledRequest.getURL();

                if (url.endsWith("/") || url.endsWith(".html") || url.endsWith(".htm")) {
                    // a reply without headers for such URLs gets a default Content-Type
                    reply.setHeaderField("Content-Type", "text/html");
                }
            }

            MuseProxy.getMonitor().update(parentHandler);
            
            /*
             * If the reply contains a "Location" header which begins with '/', 
             * the complete URL is built from the URL of the associated request.
             */
            String loc = reply.getHeaderField("Location");
            if (loc != null && loc.startsWith("/")) {
                
                // search for the associated request
                Request associatedRequest = null;
                Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
                
                for (int i = 0; i < httpMessagesTrace.size(); i++) {
                    HttpMessagePair httpMessagePair = (HttpMessagePair) httpMessagesTrace.elementAt(i);
                    if (httpMessagePair.getReply() == reply) {
                        associatedRequest = httpMessagePair.getRequest();
                        break;
                    }            
                } 
                
                if (associatedRequest != null) {
                    String requestedURL = associatedRequest.getURL();

                    String[] supportedProtocols = {"http://", "https://"};                        
                    for (int i = 0; i < supportedProtocols.length; i++) {
                        String currentSupportedProtocol = supportedProtocols[i];                            
                        if (MuseProxyUtils.startsWith(requestedURL, currentSupportedProtocol, 0, true)) {
                            
                            String location = null;                            
                            if (loc.startsWith("/", 1)) {
                                location = (currentSupportedProtocol.substring(0, currentSupportedProtocol.length()-2) + loc); 
                            }
                            else {
                                int pos = requestedURL.indexOf("/", currentSupportedProtocol.length());
                                if (pos == -1) {
                                    pos = requestedURL.length();
                                }
    
                                location = requestedURL.substring(0, pos) + loc;  // constructed the Complete Url of the initial request + Location Header field of the reply received from the target
                            }
                                
                            reply.setHeaderField("Location", location);
                            reply.setAttribute("FullURLLocation", true);
                            break;
                        }
                    }
                }
            }
            
            // apply reply filters
            filterReply();                     
            
            if (reply != null) {                			
                if (Boolean.parseBoolean((String)savedRequest.getAttribute("NewClientSessionCreated"))) {
                    String domain = (String)handledRequest.getAttribute("NavigationManagerAddress");
                    if (domain !=null && domain.trim().length() > 0) {
                    	int colInd = domain.indexOf(':');
						if (colInd != -1) {
							domain = domain.substring(0, colInd);
						}
                        CookieConfigProcessor.setSessionCookieHeader(handledRequest, reply, domain,handledRequest.getSession().getSessionID());
                	}
                	handledRequest.setAttribute("NewClientSessionCreated", "false");
                }
                if (!reply.isUpgradeToResponse("websocket")) {
                    keepAlive = reply.setKeepAlive(keepAlive);
                }
                parentHandler.setCurrentLength(-1);
                contentLength = -1;
                if (!isChunked) {
                    try {
                        contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                    } catch (NumberFormatException e) {}
                }
    
                parentHandler.setTotalBytes(contentLength);
                MuseProxy.getMonitor().update(getParentHandler());
        
                if (secure) {
                    //if "CONNECT" -> https is assumed
                    Https https = (Https) http;
                    clientConnection.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
                    https.setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                    clientConnection.write(reply);
        
                    try {
                        //copy contents from client input stream to server output stream in a different thread        
                        Copy cp = new Copy(clientConnection.getInputStream(), https.getOutputStream());
                        ReusableThread thread = MuseProxy.getThread(cp);
        
                        if (thread == null) {
                        	String messageKey = "SERVER_BUSY_EXCEPTION";
                            String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
                            throw new ServerBusyException(message, messageKey);
                        }
        
                        //copy contents from server input stream to client output stream 
                        parentHandler.copy(https.getInputStream(), clientConnection.getOutputStream(), -1, true);
                        parentHandler.closeClient();
                        keepAlive = false;
                    }
                    catch (InterruptedIOException e) {
                    } catch (SocketException e) {
                        // the tunnel was closed or timed out; nothing else to do
                    }
                    // log the amount of bytes received from target and send to client
                    if ( handledRequest != null  && 
                            reply != null        &&
                          ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                          ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) &&
                            (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()) ){
                          MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
                          reply.setAttribute("MessageTargetBytesInLogged", true);
                      }
                } else{
                    //if HTTP protocol used
                    if (reply.hasContent() && !"HEAD".equals(handledRequest.getCommand())) {
                        try {
                            keepAlive = processContent(usedCache, keepAlive, isChunked);
                        } catch (IOException e) {
                            parentHandler.close();
                            throw e;
                        } catch (InterruptedException e) {
                            parentHandler.close();
                            //closing the connection, see notes from above
                            keepAlive = false;
                            throw e;
                        }
                        
                        if (contentLength == 0) {
                            parentHandler.closeClient();
                        }
                    }
                    else {
                        if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                            MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "NO CONTENT : " + handledRequest.getURL());
                        }
                                            
                        try {
                            if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                                MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "WROTE REPLY: " + reply.toString());
                            }
                            
                            if ("HEAD".equals(handledRequest.getCommand())) {
                                // a HEAD request causes the Response to contain only the HTTP-headers, so the connection
                                // is not kept alive.
                                keepAlive = false;
                            }
                            
                            if (Boolean.valueOf((String)handledRequest.getAttribute("UseWebsocket")) && (reply.isUpgradeToResponse("websocket"))) {
                                try {
                                    // relay the WebSocket frames between the web server and the client
                                    clientConnection.write(reply);
                                    reply.setAttribute("WSHL", reply.getFinalSize());
                                    MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] Upgraded connection to websocket " + handledRequest.getURL());
                                 
                                    Object wsCallback = handledRequest.getAttribute("WSCallback");
                                    WebSocketStreamPump onwardPump = null;
                                    WebSocketStreamPump backwardPump = null;
                                    WebSocketFrameHandler rightFH = null;
                                    WebSocketFrameHandler leftFH = null;
                                    if (wsCallback instanceof Observer) {
                                        String frameHandler = (String)applicationsNavigationSession.getProperty("WSFH", false);
                                        Integer frameLimit = (Integer)applicationsNavigationSession.getProperty("WSFL", false);
                                        String logText = "[connection.id=" + parentHandler.getId() + "] Assembling the text frames from the server to the browser into messages, passing them through filters and relaying them to the browser - applyFilters=true.";

                                        if (Boolean.valueOf((String)handledRequest.getAttribute("FilterWSRequest"))) {
                                            rightFH = createWebSocketFrameHandler(frameHandler, ((Connection)http).getOutputStream(), frameLimit, (Observer)wsCallback, applicationsNavigationSession, true);
                                            logText = logText + " The frames from the browser to the server are assembled into messages and the filters with forWSRequest=\"true\" matching the WebSocket upgrade URL are applied.";
                                        } else {
                                            rightFH = new TransparentFrameHandler(((Connection)http).getOutputStream(), applicationsNavigationSession, true);
                                            logText = logText + " All the frames from the browser to the server are passed transparently.";
                                        }
                                        leftFH = createWebSocketFrameHandler(frameHandler, clientConnection.getOutputStream(),frameLimit,(Observer)wsCallback,applicationsNavigationSession,false);
                                        MuseProxy.log(4, this, logText);
                                    } else {
                                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] Passing all the frames transparently - applyFilters=false.");
                                        rightFH = new TransparentFrameHandler(((Connection)http).getOutputStream(), applicationsNavigationSession, true);
                                        leftFH = new TransparentFrameHandler(clientConnection.getOutputStream(), applicationsNavigationSession, false);
                                    }
                                    
                                    Semaphore sema = new Semaphore(1);
                                    onwardPump = new WebSocketStreamPump(clientConnection.getInputStream(), ((Connection)http).getOutputStream(), null, "one", true, rightFH, sema);
                                    backwardPump = new WebSocketStreamPump(((Connection)http).getInputStream(), clientConnection.getOutputStream(), null, "two", false,  leftFH, sema);
                                    onwardPump.init(backwardPump);
                                    backwardPump.init(onwardPump);
                                    if (http instanceof Http) ((Http) http).setPersistent(false);
                                    clientConnection.getSocket().setSoTimeout((int)MuseProxy.getSessionManager().getTimeout());
                                    ((Connection)http).getSocket().setSoTimeout((int)MuseProxy.getSessionManager().getTimeout());
                                    MuseProxy.getSessionManager().addToRunningHandlers(session.getSessionID(), parentHandler);
                                    String threadName = Thread.currentThread().getName();
                                    new Thread(backwardPump, threadName + " websocket Backward Thread").start();
                                    try {
                                        Thread.currentThread().setName(threadName + " websocket Onward Thread");
                                        onwardPump.run();
                                    } catch (Throwable t) {
                                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] Exception while pumping onwward (from browser to server) WebSocket messages: " +  MuseProxyServerUtils.getStackTrace(t));
                                    } finally {
                                        try {
                                            if (http != null) {
                                                http.close();
                                            }
                                        } catch (IOException e) {}
                                        MuseProxy.getSessionManager().removeFromRunningHandlers(session.getSessionID(), parentHandler);
                                        keepAlive = false;
                                    }
                                } catch (Throwable t) {
                                    MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] Exception while handling the WebSocket: " + MuseProxyServerUtils.getStackTrace(t));
                                }
                            } else {
                                keepAlive = reply.setKeepAlive(keepAlive);
                                clientConnection.write(reply);
                            }
                        } catch (SocketException e) {
                            /*
                             * Handling SocketException thrown while writing to the client
                             */                
                            if (MuseProxy.isAlive()) {                		
                                MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                            }
                        }
                        // log the amount of bytes received from target and send to client
                        if ( handledRequest != null  && 
                                reply != null        &&
                              ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                              ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) &&
                                (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()) ){
                              MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
                              reply.setAttribute("MessageTargetBytesInLogged", true);
                          }
                    }
                }
            }
            else {
                if (currentReissuesCount >= retriesNumber) {
                    break;
                }
                
                Reply associatedReply = null;
                Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
                for (int i = 0; (associatedReply == null) && (i < httpMessagesTrace.size()); i++) {
                    HttpMessagePair httpMessagePair = httpMessagesTrace.elementAt(i);
                    if (httpMessagePair.getRequest() == handledRequest) {
                        associatedReply = httpMessagePair.getReply();                                
                    }
                }
                if (associatedReply == null) break;
    
                // check for PROXY Authentication                                         
                String proxyAuthenticate = associatedReply.getHeaderField("Proxy-Authenticate");
                if (proxyAuthenticate != null) {                    
                    //WHEN "Digest" authentication scheme is requested
                    if (proxyAuthenticate.indexOf("Digest") != -1) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] " + "Chaining with a proxy using Proxy Digest authentication and must reissue the request containing the URL: " + handledRequest.getURL());                           
                        retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                        continue;
                    }                         
                
                    //WHEN "NTLM" proxy authentication scheme is requested
                    else if (proxyAuthenticate.indexOf("NTLM") != -1) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] " + "Chaining with a proxy using Proxy NTLM authentication and must reissue the request containing the URL: " + handledRequest.getURL());                           
                        continue;
                    }                         
                } 

                // WHEN "Www-Authenticate" authentication schemes are involved  
                String wwwAuthenticate = associatedReply.getHeaderField("WWW-Authenticate");
                if (wwwAuthenticate == null) break;
            
                //WHEN "Digest" authentication scheme is requested
                if (wwwAuthenticate.indexOf("Digest") != -1) {
                    MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] " + "A WWW \"Digest\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
                    retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                }
            
                //WHEN "NTLM" authentication scheme is requested
                else if (wwwAuthenticate.indexOf("NTLM") != -1) {
                    MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] " + "A WWW \"NTLM\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
                    retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                }
                    
                else {
                    break;
                }
            }
        }

        //close the cache file stream
        if (reply != null) {
            InputStream cacheFileInputStream = reply.getCacheFileInputStream();
            if (cacheFileInputStream != null) {
                cacheFileInputStream.close();
                cacheFileInputStream = null;
            }
        }                
    }
    
    private String urlMessage(Request handledRequest) {
    	if (handledRequest == null) {
    		return "";
    	}
    	
    	String url = handledRequest.getURL();
    	if (url == null) {
    		url = "";
    	}
    	else {
    		url = "Processing the request with the URL [" + url + "] generated: ";	
    	}
    	
    	return url;
	}

	private void filterRequest() throws FilterException {
        for (int i = 0; i < filterList.length; i++) {
            if (handledRequest.getAttribute("FatalErrorEncountered") != null && handledRequest.getAttribute("FatalErrorEncountered").equals("true")) {
                // somehow flag received that fatal error was encountered so we drop the processing
                break;
            }
            
            if (filterList[i] instanceof RequestFilter) {
            	((RequestFilter) ((RequestFilter) (filterList[i]))).filter(handledRequest);
            }
        }
    
        // Redirect if any filter write true in any of the two attributes.
        if ((handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") != null) &&
            (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("true")) ||
            (handledRequest.getAttribute("RequireRedirectToOriginalSite") != null) &&
            (handledRequest.getAttribute("RequireRedirectToOriginalSite").equals("true"))){
            handledRequest.setAttribute("Location", handledRequest.getURL());                       
            
            // The 'Reason' value 'REDIRECT' is needed for creating a HTTP reply/302 based on the 'Location'
            if (handledRequest.getAttribute("Reason") == null) {
                handledRequest.setAttribute("Reason", "REDIRECT");
            }
        }
    
        // log the navigation session statistics
        String requestNavigationSession = handledRequest.getNavigationSessionID();        
        if (requestNavigationSession != null) {
              
            boolean requireInternalRedirect = false;
            if ((handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") != null) &&
                (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("true"))) {                   
                requireInternalRedirect = true;
            }
            MuseProxy.getStatistics().log(200, this, "212", getParentHandler().getId(), requestNavigationSession,requireInternalRedirect+"");
          }            
    }

    private void filterReply() throws FilterException {                
        // set attribute to know that reply can be reissued
        reply.setAttribute("MustReissueTheRequest", "false");
             
        //apply reply filters
        for (int i = 0; i < filterList.length; i++) {
            if (filterList[i] instanceof ReplyFilter) {
            	((ReplyFilter) ((ReplyFilter) (filterList[i]))).filter(reply);
            }
        }
        
        // a filter may request that the request be reissued
        if (reply.getAttribute("MustReissueTheRequest") != null &&
                          reply.getAttribute("MustReissueTheRequest").equals("true")) {
            reply = null;
        }
                
        NavigationSession session = handledRequest.getNavigationSession();
        if (session != null && session.getProperty("RefererUsageCounts", true) != null) {
            int refererUsageCounts = 0;
            try {
                refererUsageCounts = (Integer) session.getProperty("RefererUsageCounts", true);
            } catch (Throwable th) {
            }
            if (refererUsageCounts == 0 && (reply != null)) {
                String codeString = reply.getStatusCode() + "";
                if (codeString.length() > 0) {
                  if (codeString.charAt(0) != '3') {
                      session.setProperty("RefererUsageCounts", 1);
                  }
                }
            }
        }
    }    
    
    /** 
     * Processes content and sends it to the client.
     * If the content is suitable for filtration (as specified by {@link #contentNeedsFiltration}), then the content will be 
     * filtered and then its data will be sent to the client.<br>
     * In the case when chunks are sent by the server and filtration is needed, the chunks are read and joined
     * as if they were belonging to a stream that would be delivered in a complete mode. 
     * 
     * @param usedCache - flag that specifies if the content of the {@link Reply reply} was loaded from a cache file
     * @param keepAlive - flag that specifies that the connection should be kept alive
     * @param replyIsChunked - flag that specifies if the initial {@link Reply reply} received from the target was chunked
     *
     * @return <code>true</code> if the connection needs to be kept alive
     *
     * @exception IOException if any operation on the client socket throws it
     * @exception InterruptedException if the excecution is interrupted while manipulating client IO streams
     * 
     * @exception ServerBusyException if no thread is available
     */
    private boolean processContent(boolean usedCache, boolean keepAlive, boolean replyIsChunked)
                        throws IOException, InterruptedException, ServerBusyException {
    	
    	if (!reply.hasContent() || "HEAD".equals(handledRequest.getCommand())) {
    		// A HEAD request causes the Response to not contain also data, thus there is no need to process any content in it.
            return false;
    	}

    	boolean transparentChunked = false;
        InputStream in = null;
        
        Handler parentHandler = getParentHandler();

        boolean contentNeedFiltration = false;
        String ct = reply.getHeaderField("Content-Type");
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("text/event-stream")) {
            contentNeedFiltration = contentNeedsFiltration();
        }
        
        if (replyIsChunked) {           
            if (contentNeedFiltration) {
                //must read all chunks to be able to rewrite contents
                in = parentRequestHandler.readChunkedTransfer(reply, reply.getContent());
                //we must restore the Content-Length as it is broken after readChunkedTransfer has been executed
                contentLength = parentHandler.getTotalBytes();
            }
            else {
                //just take the chunked input we don't need the contents
                in = reply.getChunkedInputStream();
                transparentChunked = true;
            } 
        }            
        else {
            // content
            in = reply.getContent();
        }

        if (in == null) {
            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + "No inputstream.");
            return false;
        }        
        in = new BufferedInputStream(in);
        
        if (contentNeedFiltration) {
            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE")) {
                keepAlive = reply.setKeepAlive(keepAlive);
            }
            else {
                reply.removeHeaderField("Content-Length");
                keepAlive = false;
            }
                                
            // send data from the InputStream to the OutputStream filtered
            try {
                OutputStream os = null;
                synchronized (parentHandler) {
                    os = parentHandler.getClient().getOutputStream();
                    filter(in, os, contentLength, true);
                }
            } 
            finally {
                // log the amount of bytes received from target and send to client
                if ( handledRequest != null  && 
                        reply != null        &&
                      ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                      ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) &&
                        (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()) ){
                      MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
                      reply.setAttribute("MessageTargetBytesInLogged", true);
                  }
            }
            
            if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
                MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "WROTE REPLY: " + reply.toString());
            }
        }
        else {
            try {
                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                    MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + "WROTE REPLY: " + reply.toString());
                }                
                parentHandler.getClient().write(reply);              
            } catch (IOException e) {
                MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
            }

            //in case there is no content
            if (!reply.hasContent()) {
                // log the amount of bytes received from target and send to client
                if ( handledRequest != null  && 
                        reply != null        &&
                      ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                      ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) &&
                        (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()) ){
                      MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
                      reply.setAttribute("MessageTargetBytesInLogged", true);
                  }
                return false;
            }

            if (transparentChunked) {
                // transparently relayed chunked content -> the connection is closed afterwards
                keepAlive = false;
            }
            keepAlive = reply.setKeepAlive(keepAlive);
            try {
                //send data from the Target Server to the client                               
                parentHandler.copy(in, clientConnection.getOutputStream(), contentLength, true);
            }
            catch (SocketException e) {
                //this error refers to client's connection
                SocketException se = new SocketException (CLIENT_ABORTED_CONNECTION);
                se.setStackTrace(e.getStackTrace());
                throw se;
            } finally {
                // log the amount of bytes received from target and send to client
                if ( handledRequest != null  && 
                       reply != null        &&
                     ( handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false") ) &&
                     ( handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false") ) &&
                        (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()) ){
                      MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
                      reply.setAttribute("MessageTargetBytesInLogged", true);
                  }
            }
        }

        return keepAlive;
    }

    private boolean shouldBeCached(Request request) {
        NavigationSession navigationSession = request.getNavigationSession();
        if (navigationSession == null) {
            return false;
        }
        if (Boolean.valueOf((String) request.getAttribute("UseWebsocket")).booleanValue()) {
            return false;
        }
        String proxyHost = (String) navigationSession.getProperty("PROXY_HOST", true);
        if ((proxyHost != null) && (!proxyHost.isEmpty())) {
            String proxyPort = (String) navigationSession.getProperty("PROXY_PORT", true);
            if ((!specificCache) || (!"-1".equals(proxyPort))) {
                return false;
            }
        }
        return true;
    }
 
    private Cache getRightIPCache(Request request, Cache oldCache) {
        NavigationSession navigationSession = request.getNavigationSession();
        if (navigationSession == null) {
            return oldCache;
        }
        String proxyHost = (String)navigationSession.getProperty("PROXY_HOST",true);
        if ((proxyHost != null) && (!proxyHost.isEmpty())) {
            String proxyPort = (String) navigationSession.getProperty("PROXY_PORT", true);
            if ("-1".equals(proxyPort)) {
                try {
                    String cacheServerIP = (InetAddress.getByName(proxyHost)).getHostAddress();
                    ServersManager serversManager = MuseProxy.getServersManager();
                    synchronized(serversManager.getCacheLock()) {
                      Cache ipCache = serversManager.getCache(cacheServerIP);
                      if (ipCache == null) {
                          ipCache = new Cache(cacheServerIP);
                          serversManager.setCache(cacheServerIP,ipCache);
                          MuseProxy.getJanitor().add(ipCache);
                      }
                      specificCache = true;
                      return ipCache;
                    }
                  } catch (Exception ex) {
                      return oldCache;
                  }
              }
              return oldCache;
          }
          return oldCache;
      }
 
    /**
     * Sends the data read from the input stream through the content filters to the output stream.
     * 
     * @param in - The stream of data received from the target.
     * 
     * @param out - The stream of data that is written back to the client.
     * 
     * @param length - specifies the maximum number of bytes 
     * 
     * @param monitored - whether the transfer is monitored
     * 
     * @exception IOException if any operation on the client socket or server socket throws it
     * 
     * @exception ServerBusyException if no thread is available
     */
    private void filter(InputStream in, OutputStream out, int length, boolean monitored)
                    throws IOException, ServerBusyException {

        InputObjectStream inputObjects = new InputObjectStream();
        
        // source creation
        SourceObjectStream srcObjects = new SourceObjectStream(inputObjects);
        Handler parentHandler = getParentHandler();
        ReusableThread srcThread = MuseProxy.getPool().get();
        
        if (srcThread == null) {
        	String messageKey = "SERVER_BUSY_EXCEPTION";
            String message = null;
            if (handledRequest != null) {
                message = ResourceBundleUtil.getLocalizedMessage(handledRequest.getSession(), handledRequest.getNavigationSession(), messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
            } else {
                message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
            }		
            throw new ServerBusyException(message, messageKey);
        }
        
        srcThread.setName("ObjectStream Source(" + parentHandler.getSocket().getInetAddress().getHostAddress() + ") [connection.id=" + parentHandler.getId() + "] ");

        Vector<ReusableThread> collectedThreads = new Vector<ReusableThread> ();
        Vector<Runnable> collectedRunnables = new Vector<Runnable> ();
        boolean serverTooBusy = false;

        // filters creation   
        for (int i = 0; i < filterList.length; i++) {
            if (filterList[i] instanceof ContentFilter) {                
                ContentFilter filter = (ContentFilter) filterList[i];
                
                if (filter.needsFiltration(handledRequest, reply)) {
                    OutputObjectStream oo = new OutputObjectStream();
                    InputObjectStream io = new InputObjectStream(oo);

                    // set the prevInput and nextOutput for "current" filter
                    filter.setInputObjectStream(inputObjects);
                    filter.setOutputObjectStream(oo);

                    ReusableThread rt = MuseProxy.getPool().get();                    
                    if (rt != null) {                
                    	collectedThreads.add(rt);
                        collectedRunnables.add(filter);
                        
                        // make "prev" to be the stream passed to the next filter
                        inputObjects = io;
                    }
                    else {
                        // somehow the server is too busy - just let the collected threads get into the pool
                        serverTooBusy = true;
                        break;
                    }
                }
            }
        }

        if (serverTooBusy) {
            MuseProxy.getPool().put(srcThread);
            for (int i = 0; i < collectedThreads.size(); i++) {
            	MuseProxy.getPool().put(collectedThreads.get(i));
            } 
            
            String messageKey = "SERVER_BUSY_EXCEPTION";
            String message = null;
            if (handledRequest != null) {
                message = ResourceBundleUtil.getLocalizedMessage(handledRequest.getSession(), handledRequest.getNavigationSession(), messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
            } else {
                message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
            }		
            throw new ServerBusyException(message, messageKey);
        }
        
        for (int i = 0; i < collectedThreads.size(); i++) {
        	ReusableThread rt = collectedThreads.get(i);
        	rt.setRunnable(collectedRunnables.get(i));
        }
        
        collectedThreads = null;                 
        collectedRunnables = null;                 
        
        // objects initialization 
        srcObjects.setSourceInputStream(in);
        srcObjects.setSourceLength(length);
        
        // update the source thread with the corresponding Runnable
        srcThread.setRunnable(srcObjects);

        // send response back through the pipeline
        parentHandler.sendResponse(inputObjects, out, monitored);
        
        // close streams
        srcObjects.close();
        inputObjects = null;
        srcObjects = null;
    }
    
    /** 
     * Checks if the current {@link Reply reply} needs filtering.
     * 
     * @return true if the Reply needs filtering
     */    
    private boolean contentNeedsFiltration() {
        for (int i = 0; i < filterList.length; i++) {
            if (filterList[i] instanceof ContentFilter) {                
                ContentFilter filter = (ContentFilter) filterList[i];
                if (filter.needsFiltration(handledRequest, reply)) {
                    return true;
                }
            }
        }            
        return false;
    }
    
    /** 
     * Returns a clone of this instance.
     * 
     * @return  the cloned object.
     * @exception   CloneNotSupportedException if the object's class does not
     *               support the <code>Cloneable</code> interface. Subclasses
     *               that override the <code>clone</code> method can also
     *               throw this exception to indicate that an instance cannot
     *               be cloned.
     */
    public Object clone() throws CloneNotSupportedException {
        WebModuleRewrittenRequest webModule = (WebModuleRewrittenRequest) super.clone();

        return webModule;
    }    
    
    /**
     * Sets JAAS Context to be used when authenticating and authorizing an user.
     * 
     * @param jaasContext JAAS Context to be used when authenticating and authorizing an user
     */
    public void setJaasContext(String jaasContext) {
        this.jaasContext = jaasContext;
    }
    
    /**
     * Sets the JAAS Context User Group to be used when authorizing an user.
     * 
     * @param jaasUserGroup JAAS User Group to be used when authorizing an user
     */
    public void setJaasUserGroup(String jaasUserGroup) {
        this.jaasUserGroup = jaasUserGroup;
    }
    
    /**
     * Sets the default JAAS username. If defined, the user will be automatically logged on using this user name.
     * 
     * @param defaultJaasUserName JAAS username
     */
    public void setDefaultJaasUserName(String defaultJaasUserName) {
        this.defaultJaasUserName = defaultJaasUserName;
    }
    /**
     * Sets the ports used for connecting to remote servers and also the ones from which the requests can be made. 
     * 
     * @param remotePorts ports to be used for connecting to remote servers and allowed for requests. 
     */
    public void setRemotePorts(IPRule [] remotePorts){
    	this.remotePorts = remotePorts;
    }

    /**
     * Should the origin ports be taken in consideration too. 
     * The remote ports are described in {@link #setRemotePorts(IPRule[])}
     */
    public boolean useRemotePorts4Sources() {
        return false;
    }
    /**
     * Sets the default JAAS password. If defined, the user will be automatically logged on using this user password.
     * 
     * @param defaultJaasUserPassword JAAS password
     */    
    public void setDefaultJaasUserPassword(String defaultJaasUserPassword) {
        this.defaultJaasUserPassword = defaultJaasUserPassword;
    }

    public  boolean isLogUID() {
		return logUID;
	}

	public void setLogUID(boolean logUID) {
		this.logUID = logUID;
	}

	/**
     * @return  JAAS Context to be used when authenticating and authorizing an user.
     */
    public String getJAASContext() {
    	return jaasContext;
    }

    /**
     * @return  the JAAS Context User Group to be used when authorizing an user.
     */
    public String getJAASUserGroup() {
    	return jaasUserGroup;
    }

    /**
     * @return the default JAAS username. If defined, the user will be automatically logged on using this user name.
     */
    public String getDefaultJAASUserName() {
    	return defaultJaasUserName;
    }

    /**
     * @return JAAS password
     */
    public String getDefaultJAASUserPassword() {
    	return defaultJaasUserPassword;
    }

    public IPRule[] getRemotePorts(){
    	return this.remotePorts;
    }

    /**
     *  This method verifies if the serial number
     *  is valid. Delivery of the request will be refused if the
     *  serial number is invalid.
     *
     *  @return true if the serial number is valid
     *  @exception Exception if any operation on the client socket fails, in
     *  the case of not valid serial
     */
    protected boolean verifyMuseProxySerial() throws Exception {
        if (MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            return true;
        }
    
        String resourceNotFound = MuseProxyServerUtils.escapeHTML(handledRequest.getURL());
        String messageKey = "MNM_NOT_SERVED_SN";
        String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, resourceNotFound, Constants.getProperty("PRODUCT_NAME"));
        reply = constructErrorReply(HttpURLConnection.HTTP_GONE, message, messageKey, getErrorStylesheetDefaultParameters());
    
        String errorMessage = "";
        if (!MuseProxy.getMuseProxySerial().isLifeSpanValid()) {
            errorMessage = "The Serial Number is out of its validity interval.";
        }
        else if (!MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
        }
        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + errorMessage + " Returning a \"404 Not Found\" response to Client.");
    
        getParentHandler().setReply(reply);
    
        markReplyForSending(reply);
        return false;
    }
    
    public boolean getTargetKeepAlive() {
    	 boolean result = false;
         try {
             result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
         }
         catch (Exception e) {}

         if (handledRequest != null) {
             NavigationSession ns = handledRequest.getNavigationSession();
             if (ns != null && Boolean.valueOf((String)ns.getProperty("DTK", false)).booleanValue()) return false;
         }
         return result;
    }
    /**
     * Transparent WebSocket frame handler used when no modification to data should be applied. 
     */
    public class TransparentFrameHandler implements WebSocketFrameHandler{
    	protected OutputStream out = null;
    	protected boolean extendOnRequest = false;
    	protected boolean extendOnResponse = false;
    	protected NavigationSession navSession = null;
    	protected boolean pumpsToRight= false;

    	/**
         * Constructs the Frame Handler that writes the received frames to the given output stream.
         * The session timeout is extended for each frame from the browser when extendOnRequest is set
         * or for each frame from the server when extendOnResponse is set.
         * @param out OutputStream
         * @param navSession NavigationSession
         * @param pumpsToRight whether the frames go from the browser to the server
         */
    	public TransparentFrameHandler(OutputStream out, NavigationSession navSession, boolean pumpsToRight){
    		this.out = out;
    		this.navSession = navSession;
    		extendOnRequest = Boolean.valueOf((String)navSession.getProperty("WSXR", false));
    		extendOnResponse = Boolean.valueOf((String)navSession.getProperty("WSXL", false));
    		this.pumpsToRight=  pumpsToRight;
    	}

    	@Override
        public void onFrame(WebSocketFrame wsf) throws Exception{
    		wsf.write(out);
    		if (pumpsToRight){
    			if (extendOnRequest){
    				navSession.updateLastAccessedTime();
    			}
    		}else{
    			if (extendOnResponse){
    				navSession.updateLastAccessedTime();
    			}
    		}

    	}
    	
    }

  private WebSocketFrameHandler createWebSocketFrameHandler(String className, OutputStream out, Integer frameSize, Observer mnmFilter, NavigationSession navSession, boolean pumpsToRight) {
      ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();

      if (className == null) {
          className = "DefaultFrameHandler";
      }

      className = "com.soldetix.muse.proxy.filter.navigation.rewriting.ws." + className;
      Class c = null;
      try {
          c = classLoader.loadClass(className);
          Constructor<WebSocketFrameHandler> cons = c.getConstructor(new Class[] { OutputStream.class, Integer.class, Observer.class, NavigationSession.class ,boolean.class ,String.class });
          return cons.newInstance(new Object[] { out, frameSize, mnmFilter, navSession, pumpsToRight, getParentHandler().getId() });
      } catch (Throwable e) {
          MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "] " + "Cannot load WebSocket frame handler [" + className + "]. Passing content directly. " + MuseProxyServerUtils.getStackTrace(e));
      }

      return null;
  }

  public static void main(String[] args) {
    try {
      System.out.println("starting");
      String frmStr = "a[\"MESSAGE\\ndestination:/topic/public\\ncontent-type:application/json;charset=UTF-8\\nsubscription:sub-0\\nmessage-id:of1ej5ig-12\\ncontent-length:60\\n\\n{\\\"type\\\":\\\"CHAT\\\",\\\"content\\\":\\\"Modified-aloo\\\",\\\"sender\\\":\\\"userx\\\",\\\"file\\\":null}\\u0000\"]";
      int lengthBefore = frmStr.length();
      frmStr = frmStr.replaceFirst("\"CHAT\\\\\",\\\\\"content\\\\\":\\\\\"([^\\\\]*)\\\\\"","\"CHAT\\\\\",\\\\\"content\\\\\":\\\\\"Modified-$1\\\\\"");
      int st = frmStr.indexOf("\\ncontent-length:");
      if (st!=-1 && lengthBefore != frmStr.length()){
        System.out.println(st);
        int en = frmStr.indexOf("\\n", st+"\\ncontent-length:".length());
        System.out.println(en);
        if (en != -1){
          int cl = Integer.valueOf(frmStr.substring((st+"\\ncontent-length:".length()), en));
          cl+= "Modified-".length();
          frmStr = frmStr.substring(0, st+"\\ncontent-length:".length()) + cl+ frmStr.substring(en);          
        }        
      }
      System.out.println("msg= "+frmStr);

      // time the startsWith check
      String loc = "http://www.company.example/mypath/here";
      long sta = System.nanoTime();
      for (int i=0;i<10000;i++) {
        if (loc.startsWith("/", 1)) {
        }
      }
      long en = System.nanoTime();
      System.out.println("took:"+(en-sta));
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      try{
        URL proxyURL = new URL("http://proxy-host.example:443");
        int initPort = proxyURL.getPort();
        System.out.println("port:"+initPort);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      return;
    }
  }
}
