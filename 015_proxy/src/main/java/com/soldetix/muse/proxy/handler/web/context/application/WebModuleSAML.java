package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebContextAdministrator;
import com.soldetix.muse.proxy.handler.web.context.root.WebModuleSAMLLoaderXml;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;
import com.soldetix.muse.proxy.io.SourceObjectStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

public class WebModuleSAML extends WebModule {

    /*
     * msg for printing out the Client disconnect message
     */
    protected final static String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

    /*
     * indicates the keep alive. If the client request an keep alive
     * and if the muse proxy wants this a keep alive request will be done
     */

    protected boolean keepAlive = false;

    /**
     * Indicates the Content-Length in reply
     */
    private int contentLength = -1;

    /**
     * Reference to the client.
     */
    private Client clientConnection = null;

    public static final int MAXIMUM_RETRIES_NUMBER = 2;

    public static final int MAXIMUM_RETRIES_NUMBER_FOR_DIGEST = 3;

    protected String jaasContext;

    protected String jaasUserGroup;

    protected String defaultJaasUserName = null;

    protected String defaultJaasUserPassword = null;

    public String USER_NAME_PARAMETER = "_rwpLogonUserName";

    public String USER_PASSWORD_PARAMETER = "_rwpLogonUserPassword";

    protected List<Pattern> adminPaths= null;

    protected boolean adminExtend = false;
    /** ADMIN_PATHS/@normalize of the module parameters. */
    protected boolean adminPathNormalize = false;
    /**
     * This holds "Basic " plus the Base64 of user:password from the servlet engine credentials. It
     * stays null when they could not be read, and then no Authorization header is added.
     */
    protected String digest4Safe = null;
    
    public WebModuleSAML(WebContext parentContext)
    {
        super(parentContext);
        this.adminPaths= new ArrayList<Pattern>();

        setWebModuleLoaderXml(new WebModuleSAMLLoaderXml(this));
        // Any failure of the reflective lookup, including a missing class or method, is swallowed
        // and leaves cred null.
        String[] cred = null;
        try {
          cred = (String[]) Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").
            getMethod("getCredentials4Rwp").invoke(null);
        } catch (Throwable e) {
        }
        
        // At least two elements (user and password) are needed. A shorter array counts as missing.
        // The warning is printed only when the servlet engine is enabled.
        if (null == cred || cred.length <= 1) {
            if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
                System.err.println("Cannot set the security level for contacting the Servlet Engine. "+ 
                                   "SSO, SAML and Muse Proxy Applications Admin will not be functional.");
                MuseProxy.log(1, this, "Cannot set the security level for contacting the "+
                              "Servlet Engine. SSO, SAML and Muse Proxy Applications Admin will not be functional.");
            }
        } else {
            // Worked example: user "a" and password "b" encode "a:b" to "YTpi", giving "Basic
            // YTpi".
            digest4Safe = "Basic " + ICEBase64.encode(new String(cred[0] + ":" + cred[1]).getBytes());
        }
    }

    /**
     * An invalid regular expression is logged and dropped, so that path is simply left unprotected
     * and the caller is not told.
     */
    public void addAdminPath(String path) {
        try {
            this.adminPaths.add(Pattern.compile(path));
        } catch (Throwable t) {
            MuseProxy.log(1, this, "Cannot add the path ["+path+"] to ADMIN_PATHS" + 
                          " for protection. Reason: " + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * A null path is never an admin path. Each pattern has to match the whole path, because
     * matches() is used and not find(). With an empty list nothing is protected.
     */
    public boolean matchAdminPath(String path) {
        if (path == null) {
            return false;
        }
        String normalized = adminPathNormalize ? normalizeAdminPath(path) : path;
        for (Pattern pattern: adminPaths) {
            if (pattern.matcher(path).matches() || pattern.matcher(normalized).matches())
                return true;
        }
        return false;
    }

    private static String normalizeAdminPath(String path) {
        int q = path.indexOf('?');
        String result = q == -1 ? path : path.substring(0, q);
        try {
            String decoded;
            while (!(decoded = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8")).equals(result)) {
                result = decoded;
            }
        } catch (Exception e) {
        }
        result = result.replaceAll("/{2,}", "/");
        try {
            result = new URI(null, null, result, null).normalize().getPath();
        } catch (Exception e) {
        }
        while (result.startsWith("/../")) {
            result = result.substring(3);
        }
        return q == -1 ? result : result + path.substring(q);
    }
    public boolean isAdminExtend() {
        return adminExtend;
    }

    public void setAdminExtend(boolean adminExtend) {
        this.adminExtend = adminExtend;
    }

    public void setAdminPathNormalize(boolean adminPathNormalize) {
        this.adminPathNormalize = adminPathNormalize;
    }

    protected void process() throws Exception
    {
        String[] message = new String[2];
        int code = transformRewrittenRequest(message);
        if(code != 0){
            if (message[0] == null) {
                String  messageKey = "LINK_CANNOT_BE_INTERPRETED";
                message[0] = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, Constants.getProperty("PRODUCT_ID"));
                message[1] = messageKey; 
            }
            
            // Only code 2, an admin path refused, gives 403. Every other nonzero code gives 503.
            if (code == 2) {
              reply = constructErrorReply(HttpURLConnection.HTTP_FORBIDDEN, message[0], message[1]);
            } else {
              reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message[0], message[1]);
            }

            getParentHandler().setReply(reply);

            reply = getParentHandler().getReply();

            markReplyForSending(reply);

            keepAlive = false;

            return;
        }

        /*
         * Building the page the actual processing of the request is done here.
         */

        try
        {
            processNavigationRequest();
        }finally{
           // This runs even when processing throws, so the request handler always receives the
           // final keepAlive value, for example false after an interrupted transfer.
           parentRequestHandler.setKeepAlive(keepAlive);
        }
    }

    /**
     * Returns 0 after rewriting the request URL to the local servlet engine. Any other value
     * leaves the URL unchanged and puts the localized text in message[0] and the key in
     * message[1]. It returns 1 when the servlet engine is disabled, 2 when an admin path is
     * refused, and 3 when JETTY_PORT is not positive.
     */
    protected int transformRewrittenRequest(String[] message) {

      if (!Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
            String messageKey = "INACTIVE_SSO_COMPONENT";
            message[0] = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey);
            message[1] = messageKey;
            return 1;
      }

      // we save the requested location into the request
      // in order to keep it as it is

      handledRequest.setAttribute("RequestedLocation", handledRequest.getURL());
      String requestURL = handledRequest.getURL();

      // The admin check can refresh session and authentication access times as a side effect.
      // Requests with an admin role or a valid token skip the path check and carry Rwp-Role both
      // as a forwarded header and as an attribute.
      if (!(hasAdminRole() || hasAccessToken())) { 
          if (matchAdminPath(requestURL)) {
            String messageKey = "OUT_OF_SCOPE";
            message[0] = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey);
            message[1] = messageKey;
            return 2;
          }
          handledRequest.removeHeaderField("Rwp-Role");
       } else {
           handledRequest.setHeaderField("Rwp-Role", "admin");
           handledRequest.setAttribute("Rwp-Role", "admin");
       }

      int port = MuseProxy.getOptions().getInteger("JETTY_PORT");
      if (port <= 0) {
            String  messageKey = "LINK_CANNOT_BE_INTERPRETED";
            message[0] = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, Constants.getProperty("PRODUCT_ID"));
            message[1] = messageKey; 
            return 3;
      }
          
      String nativeSiteURL = "http://" + HttpSocketFactory.localhost + ":" + port  + requestURL;

      handledRequest.setURL(nativeSiteURL);

      return 0;
    }

    protected void processNavigationRequest() throws Exception
    {
        clientConnection = getParentHandler().getClient();
        Handler parentHandler = getParentHandler();
        Object owner = parentHandler;

        HttpRelay http = null;

        /*
         * At the beginning the request is authorized
         */

        handledRequest.setAuthorized(true);

        /*
         * Initializes the "used Cache File" to false
         */

        boolean usedCache = false;

        // Cleared so that the reply lookup in the retry branch only sees pairs from this call.
        parentHandler.getHttpMessagesTrace().clear();

        // the maximum number of request reissues
        int retriesNumber = MAXIMUM_RETRIES_NUMBER;
        int currentReissuesCount = 0;
        boolean allowReusingConnection = getTargetKeepAlive();

        // the thus saved request is used to reload itself from
        // if I'm handling an authentication, this request is not modified, will be useful in case of a re-issuing
        Request savedRequest = handledRequest;

        /*
         * depending on the protocol decide which relay we must instantiate
         */
        while (reply == null && currentReissuesCount < retriesNumber)
        {

            // Every attempt starts from a fresh clone of the saved request. Headers changed below
            // (hop-by-hop removal, Accept-Encoding, X-Forwarded-Proto, Authorization) therefore
            // never carry over from a failed attempt.
            handledRequest = savedRequest.clone();
            handledRequest.setAuthorized(true);

            /*
             * increment the number of reissues count
             */
            currentReissuesCount++;

            /*
             * Initializes the "used Cache File" to false
             */
            usedCache = false;

            // depending on the protocol we have 2 different ways to
            // handle the request

            boolean secure = false;

            /*
             * Keep alive logic
             */
            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
            {
                keepAlive = handledRequest.wantsKeepAlive();
            }
            else
            {
                keepAlive = false;
            }

            try
            {
                // Only the MUSE_PROTOCOL_KEYWORD attribute, compared case-insensitively with
                // "https", selects the decrypted HTTPS relay here.
                if (secure || "https".equalsIgnoreCase((String)handledRequest.getAttribute("MUSE_PROTOCOL_KEYWORD")))
                {
                    http = parentHandler.updateHttpRelay(RelaysCreator.createHttpsDecryptedRelayNP(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                }
                else
                {
                    http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelayNP(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                }

            } catch (IOException e) {
                // A failure to create the relay is answered with 503 and no retry.
                String  messageKey = "INACTIVE_SSO_COMPONENT";
                String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey);

                reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message, messageKey);

                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();

                markReplyForSending(reply);

                // trace this relay
                MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                keepAlive = false;

                return;
            }

            if (http == null && reply == null)
            {
                String  messageKey = "LINK_CANNOT_BE_INTERPRETED";
                String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, Constants.getProperty("PRODUCT_ID"));

                reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message, messageKey);

                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();

                markReplyForSending(reply);

                keepAlive = false;

                return;
            }

            /*
             * Sends the request and receives the reply through the http relay.
             */

            try
            {

                if (http != null)
                {

                    /*
                     * Removes all the listeners from the connection
                     */
                    if (http instanceof Connection)
                    {
                        ((Connection) http).removeCountingInputStreamListeners();
                    }

                    /*
                     * remove the hop by hop headers
                     */
                    handledRequest.removeHopByHopHeaders();

                    /*
                     * set the local server IP address on the connection
                     */
                    if (http instanceof Connection)
                    {
                        ((Connection) http).setLocalServerIpAddress(parentHandler.getServerIP());
                    }

                    // The header is kept but set empty rather than removed.
                    if (handledRequest.containsHeaderField("Accept-Encoding"))
                    {
                        handledRequest.getHeaderField("Accept-Encoding");

                        /* disable compression */
                        handledRequest.setHeaderField("Accept-Encoding", "");
                    }

                    // The hop to the servlet engine is always plain http, so the client-facing
                    // protocol is passed along in this header.
                    handledRequest.setHeaderField("X-Forwarded-Proto", MuseProxyServerUtils.getProtocolForRequest(handledRequest));
                    
                    // Any Authorization header sent by the client is replaced by the servlet
                    // engine credentials.
                    if (digest4Safe != null) {
                        handledRequest.setHeaderField("Authorization", digest4Safe);
                    }

                    /*
                     * Sends the request via the http relay.
                     */
                    http.sendRequest(owner, handledRequest);

                    /*
                     * sets the timeout if the http is instanceof Http
                     */
                    if (http instanceof Http)
                    {
                        ((Http) http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                    }

                    /*
                     * receive the reply from the target server
                     */
                    boolean log = false;
                    // Statistics are written only when both attributes are absent or equal the
                    // String "false". Any other value, including a Boolean, suppresses logging.
                    if (handledRequest != null && 
                        (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false")) &&
                        (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))) {
                        log = true;
                    }
                    try {
                        reply = http.recvReply(owner, handledRequest);
                        if (log) {
                            MuseProxy.getStatistics().log(200, this, "220", parentHandler.getId(), "" + handledRequest.getFinalSize(), handledRequest.getCommand(), handledRequest.getProtocol(), handledRequest.getURL());
                        }
                        getParentHandler().setReply(reply);
                        reply = getParentHandler().getReply();
                        if (reply != null) {  
                            // Marked as not yet logged, so that the "240" record is written
                            // exactly once, either on the no-content path or in the finally block
                            // of processContent.
                            reply.setAttribute("MessageTargetBytesInLogged", false);
    
                            // in case the handling of the request was interrupted for any reason after the filtering of the response took place 
                            // then the reply must log the initial size in 240 for Statistics to be 1 to 1                   
    
                            if (handledRequest != null && 
                                (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false")) &&
                                (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))) {
                
                                MuseProxy.getStatistics().log(200, this, "230", parentHandler.getId(), "" + reply.getInitialSize(), "" + reply.getStatusCode());
                            }
                        }
                        // Recorded so that the challenge handling below can find the reply for
                        // this exact request object.
                        parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
                        
                       
                    } catch (SocketTimeoutException e) {
                    	
                        // informs the client
                        String messageKey = "NOT_RESPONSIVE_SAML_COMPONENT";
                        // SocketTimeoutException is a subclass of InterruptedIOException, so this
                        // handler must stay ahead of the one below. Otherwise a read timeout would
                        // be retried instead of being answered at once with 504 Gateway Timeout.
                        String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, Constants.getProperty("PRODUCT_NAME"));

                        reply = constructErrorReply(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, message, messageKey);

                        getParentHandler().setReply(reply);

                        reply = getParentHandler().getReply();

                        markReplyForSending(reply);

                        // trace this relay
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                        keepAlive = false;

                        return;

                    } catch (SocketException se) {
                    	
                        /*
                         * if anything goes wrong just destroy the last http
                         * relay and try again
                         */
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(se));

                        // The failed relay is detached from the handler and closed before
                        // retrying, so the next attempt builds a new one. The attempt still counts
                        // toward retriesNumber.
                        parentHandler.updateHttpRelay(null);
                        http.close();
                        http = null;
                        continue;

                    } catch (InterruptedIOException e) {
                    	
                        /*
                         * if anything goes wrong just destroy the last http
                         * relay and try again
                         */
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                        // Handled the same way as a SocketException: the relay is dropped and the
                        // attempt still counts.
                        parentHandler.updateHttpRelay(null);
                        http.close();
                        http = null;
                        continue;
                    }
                }

            } catch (RetryRequestException e) {
            	
                /*
                 * this is used in the case where there is an authentication
                 * failed e.g. which requires reissuing the request with updated
                 * information e.g. user/password
                 */

                // trace this relay
                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                    MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                }

                parentHandler.updateHttpRelay(null);

                http.close();

                http = null;

                // update the variable here. The connection is forced to close after the authentication has
                // been sent to the server.
                allowReusingConnection = false;

                // Clearing reply here, and in the handler, is what lets the while condition run
                // another attempt. Leaving either one set would end the loop.
                reply = null;

                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();

                /*
                 * just continue from the beginning
                 */
                continue;

            } catch (Exception e) {
            	
                // Any other failure, including a ServerBusyException from the filter, ends
                // processing with 503 and the exception text in the message.
                String  messageKey = "SSO_RELAY_EXCEPTION";

                String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey, e.getMessage());

                reply = constructErrorReply(HttpURLConnection.HTTP_UNAVAILABLE, message, messageKey);

                getParentHandler().setReply(reply);

                reply = getParentHandler().getReply();

                markReplyForSending(reply);

                // trace this relay
                MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                keepAlive = false;

                return;
            }


            /*
             * if the reply has no headers then what we have here is only the
             *  status line the correct reply will be constructed
             */
            if (reply != null && reply.headerCount() == 0)
            {
                // A reply with only a status line gets Content-Type text/html when the URL ends
                // with "/", ".html" or ".htm". Other replies are left without one.
                String url = handledRequest.getURL();
                if (url.endsWith("/") || url.endsWith(".html") || url.endsWith(".htm"))
                {
                    reply.setHeaderField("Content-Type", "text/html");
                }
            }

            /*
             * update the monitor
             */
            MuseProxy.getMonitor().update(parentHandler);

            if (reply != null)
            {
                //keepAlive = Will keep alive depend on the header Keep-Alive
                keepAlive = reply.setKeepAlive(keepAlive);

                // -1 means the length is unknown. A missing header also leaves -1, since
                // parseInt(null) throws NumberFormatException.
                parentHandler.setCurrentLength(-1);
                contentLength = -1;
                try
                {
                    // Tries to get Content-Length
                    contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                } catch (NumberFormatException e) {
                    // Just DO NOTHING
                }

                parentHandler.setTotalBytes(contentLength);

                MuseProxy.getMonitor().update(getParentHandler());

                // remove or not the Server field from header

                String server = reply.getHeaderField("Server");
                // A Server header equal to SERVER_TOKENS is kept. Otherwise it becomes
                // SERVER_TOKENS only when SERVER_TOKENS_ENABLED is Boolean true and SERVER_TOKENS
                // is set, and is removed in every other case. A reply without a Server header is
                // left alone.
                String st = MuseProxy.getOptions().getString("SERVER_TOKENS");
                if (server != null) {
                    if (!server.equals(st)) {
                        Boolean ste = (Boolean)MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
                        if (ste == null || !ste.booleanValue() || st == null) {
                            reply.removeHeaderField("Server");
                        } else {
                            reply.setHeaderField("Server", st);
                        }
                    }
                }

                addCustomHeadersToReply(reply);

                if(reply != null) {
                    // Strict-Transport-Security from the servlet engine is never passed on to the
                    // client.
                    reply.removeHeaderField("Strict-Transport-Security");
                }

                /*
                 *
                 *  Cookie handling
                 *
                 */
                if (handledRequest.getAttribute("recursive") == null) {

                    String museProxyID = null;

                    // The proxy ID cookie is set only for non-recursive requests that carry
                    // MissingCookieID, and only when the ID option is non-empty.
                    if ((handledRequest.getAttribute("MissingCookieID") != null) &&
                        ((museProxyID = MuseProxy.getOptions().getString("ID")) != null) &&
                        !museProxyID.isEmpty()) {

                        try {
                          // UTF-8 is always supported, so the catch only keeps the compiler
                          // satisfied and the ID is always encoded.
                          museProxyID = URLEncoder.encode(museProxyID, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }

                        String proxyFQDN;
                        ClientSession session = handledRequest.getSession();

                        // the NavigationManagerAddress set in the request takes precedence;
                        // otherwise the MyHostAddress stored in the session is used

                        proxyFQDN = (String)handledRequest.getAttribute("NavigationManagerAddress");
                        if (proxyFQDN == null && session != null) {
                            proxyFQDN = (String)session.getProperty("", "MyHostAddress");
                        }

                        // Example: "host.example:8443" becomes "host.example". A null or blank
                        // value is passed on unchanged.
                        if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
                            // in case a port is in the potentially used host header value, remove it
                            int colInd = proxyFQDN.indexOf(':');
                            if (colInd != -1) {
                                proxyFQDN = proxyFQDN.substring(0, colInd);
                            }
                        }

                        CookieConfigProcessor.setProxyIDCookieHeader(handledRequest, reply, proxyFQDN, museProxyID);
                    }
                }

                if (reply.hasContent()) {

                    try {
                        keepAlive = processContent(usedCache, keepAlive);

                        Object logUserID = handledRequest == null ? null : 
                                           handledRequest.getAttribute("logUserID");
                        if (logUserID != null) {
                            // savedRequest is the request object held before the per-attempt
                            // clones, so a logUserID set on the clone during filtering is copied
                            // back to it.
                            savedRequest.setAttribute("logUserID", logUserID);
                        }

                    } catch (IOException e) {
                        // The client connection cannot be reused after a partial write, so the
                        // handler is closed before rethrowing. On interruption keepAlive is also
                        // forced false, and process() then passes that on.
                        parentHandler.close();
                        throw e;
                    } catch (InterruptedException e) {
                        parentHandler.close();
                        keepAlive = false;
                        throw e;
                    }

                    // A declared or counted length of zero closes the client side after the reply.
                    if (contentLength == 0)
                    {
                        parentHandler.closeClient();
                    }

                    // reply is non-null here, so this ends the loop.
                    continue;
                } 

                /*
                 * Here no content: redirect or error HTML page to display. Mark the Location so that it is not
                 * handled as a Navigation Manager request
                 */
                String location = reply.getHeaderField("Location");
                if (location != null) {

                    try {
                        // add the parameter only in case the host in the location was the host to which the request was issued or one
                        // that belongs to the proxy FQDNs

                        URL tmpUrl = null;
                        String reqHost = handledRequest.getHeaderField("Host");
                        String base = MuseProxyServerUtils.getProtocolForRequest(handledRequest) + "://" + reqHost;

                        if (location.startsWith("/")) {
                            tmpUrl = new URL(new URL(base), location);
                        } else {
                            tmpUrl = new URL(location);
                        }

                        Set<String> pFQDNs = (Set<String>)MuseProxy.getOptions().get("SERVER_NAMES_SET");
                        if (tmpUrl.getHost().equals(reqHost) || 
                            (pFQDNs != null && pFQDNs.contains(tmpUrl.getHost()))
                           ) {
                            // Example: "/a?b=1" becomes
                            // "/a?b=1&_rwpForceNonNavigationManagerRequest=true", and "/a" becomes
                            // "/a?_rwpForceNonNavigationManagerRequest=true".
                            if (tmpUrl.getQuery() != null) {
                                location += "&_rwpForceNonNavigationManagerRequest=true";
                            } else if (location.endsWith("?")) {
                                location += "_rwpForceNonNavigationManagerRequest=true";
                            } else {
                                location += "?_rwpForceNonNavigationManagerRequest=true";
                            }
                        }

                    } catch (Exception me) {
                        // When the Location cannot be parsed, "?" plus the marker is appended
                        // whatever the location already contains.
                        location += "?_rwpForceNonNavigationManagerRequest=true";
                    }

                    reply.setHeaderField("Location", location);
                }

                /*
                 * Sent status and headers. If there is no Content-Length then
                 * the client can read until end
                 */

                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                    MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] NO CONTENT : " + handledRequest.getURL());
                }

                try
                {
                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                        MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
                    }
                    keepAlive = reply.setKeepAlive(keepAlive);
                    // Only the status line and headers are written here. A SocketException is
                    // logged, while the proxy is alive, and not rethrown, so the loop still ends
                    // normally.
                    clientConnection.write(reply);
                } catch (SocketException e) {
                	
                    // only log while the muse proxy is still alive
                    if (MuseProxy.isAlive()) {
                        // trace this relay
                        MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    }
                }

                if (handledRequest != null && reply != null && 
                    (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false")) &&
                    (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))
                    ) {
                    // log the initial size only once per reply
                    if (reply != null && 
                        (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())){
                            MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                            reply.setAttribute("MessageTargetBytesInLogged", true);
                    }
                }
            } else {

                // check if a next request should be executed

                // if we already exhausted the maximum number of
                // reissues -> stop reissuing
                if (currentReissuesCount >= retriesNumber) {
                    // With no reply and no attempts left, the loop ends and nothing further is
                    // sent from this method.
                    break;
                }

                // find the associated reply
                // there is no automatic mapping between handleRequest and reply
                // because on a connection multiple requests & replies are made
                Reply associatedReply = null;
                // There is no mapping between a reply and a request on a shared connection. The
                // reply is found by reference identity with this attempt's clone, so the pair must
                // have been recorded with that same object.
                Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
                for (int i = 0; associatedReply == null && i < httpMessagesTrace.size(); i++) {
                    HttpMessagePair httpMessagePair = (HttpMessagePair)httpMessagesTrace.elementAt(i);
                    if (httpMessagePair.getRequest() == handledRequest) {
                        associatedReply = (Reply)httpMessagePair.getReply();
                    }
                }

                // if no associated reply has been found -> exit the loop
                if (associatedReply == null) {
                    break;
                }

                // search for a Proxy-Authenticate header to see how the
                // authentication challenge must be handled
                String proxyAuthenticate = associatedReply.getHeaderField("Proxy-Authenticate");
                // Proxy-Authenticate is checked before WWW-Authenticate. The scheme is found by
                // substring, so a header naming both schemes is treated as Digest. Digest raises
                // the limit from MAXIMUM_RETRIES_NUMBER to MAXIMUM_RETRIES_NUMBER_FOR_DIGEST,
                // while NTLM retries within the current limit.
                if (proxyAuthenticate != null) {
                    if (proxyAuthenticate.indexOf("Digest") != -1) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] Chaining with a proxy using Proxy Digest authentication and must reissue the request containing the URL: "
                            + handledRequest.getURL());
                        retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                        continue;
                    }
                    if (proxyAuthenticate.indexOf("NTLM") != -1) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] Chaining with a proxy using Proxy NTLM authentication and must reissue the request containing the URL: "
                            + handledRequest.getURL());
                        continue;
                    }
                }

                // search for a WWW-Authenticate header to see how the
                // authentication challenge must be handled
                String wwwAuthenticate = associatedReply.getHeaderField("WWW-Authenticate");
                // Without a challenge header there is nothing to answer by reissuing, so the loop
                // stops.
                if (wwwAuthenticate == null) {
                    break;
                }

                if (wwwAuthenticate.indexOf("Digest") != -1) {
                    MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] A WWW \"Digest\" authentication method has been encountered and must reissue the request containing the URL: "
                        + handledRequest.getURL());
                    retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                    continue;
                }
                if (wwwAuthenticate.indexOf("NTLM") != -1) {
                    MuseProxy.log(4, this, "[connection.id=" + parentHandler.getId() + "] A WWW \"NTLM\" authentication method has been encountered and must reissue the request containing the URL: "
                        + handledRequest.getURL());
                    continue;
                }

                // in case of another authentication method - including
                // Negotiate
                break;
            }

        }

        if (reply != null) {
            // The cache file stream of the final reply is closed whatever path ended the loop.
            InputStream cacheFileInputStream = reply.getCacheFileInputStream();
            if (cacheFileInputStream != null) {
                cacheFileInputStream.close();
                cacheFileInputStream = null;
            }
        }
    }

    /**
     * Returns "" for a null request or URL. Otherwise it returns a prefix that log lines put
     * before the stack trace.
     */
    private String urlMessage(Request handledRequest) {
        if (handledRequest == null) {
            return "";
        }

        String url = handledRequest.getURL();
        if (url == null) {
            url = "";
        } else {
            url = "Processing the request with the URL [" + url + "] generated: ";
        }
        return url;
    }

    /**
     * ****************************************************************************
     * Method processContent sends the content of the reply to the client through the SAML filter.
     *
     * @param usedCache
     *            the flag for used cache
     * @param keepAlive
     *            the actual keep alive used
     *
     * @return the keep alive flag to be used further
     * @exception java.io.IOException
     *             on I/O exception
     * @exception java.lang.InterruptedException
     *             if any
     * @exception ServerBusyException
     *                when the server cannot handle more threads and the pool is full.
     */
    private boolean processContent(boolean usedCache, boolean keepAlive) throws IOException, InterruptedException, ServerBusyException {

        /* a sentinel indicating if the transfer is chunked or not */
        boolean chunked = false;

        Handler parentHandler = getParentHandler();

        // A reply without content reports keep-alive as false.
        if (!reply.hasContent())
        {
            return false;
        }

        /*
         * chunked transfer
         */
        InputStream in;
        // A chunked body is decoded by the request handler. Its length is then taken from the
        // handler's byte count, since there is no Content-Length.
        if (reply.isChunked())
        {
            in = parentRequestHandler.readChunkedTransfer(reply, reply.getContent());
            // get the Total bytes here chunked do not have the length 
            contentLength = parentHandler.getTotalBytes();
            chunked = true;
        }
        else
        {
            in = reply.getContent();
        }

        // Without a stream nothing is written to the client and keep-alive is reported as false.
        if (in == null)
        {
            MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + "No inputstream.");
            return false;
        }

        in = new BufferedInputStream(in);

        if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
        {
            keepAlive = reply.setKeepAlive(keepAlive);
        }
        else
        {
            // With KEEP_ALIVE off the client gets no Content-Length and reads the body until the
            // connection closes.
            reply.removeHeaderField("Content-Length");
            keepAlive = false;
        }

        /*
         * create streams A busyException may be thrown here when the maximum
         * number of threads has been exhausted.
         */

        try
        {

            OutputStream os = null;
            // The handler's monitor is held while the whole filtered body is written to the client
            // stream.
            synchronized (parentHandler)
            {

                os = parentHandler.getClient().getOutputStream();

                filter(in, os, contentLength, true);
            }

        } finally {

           // This is in finally so that the "240" size is logged once even when the transfer
           // fails.
           if (handledRequest != null && reply != null && 
               (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false")) &&
               (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))
              ) {
               // log the initial size only once per reply
               if (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()){
                   MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                   reply.setAttribute("MessageTargetBytesInLogged", true);
               }
           }
       }

        if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
            MuseProxy.log(8, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
        }

        return keepAlive;
    }

    /**
     * *****************************************************************
     * Method filter.
     *
 * @param in the input stream
 * @param out the output stream
 * @param length the length
 * @param monitored the monitored flag
 *
     * @exception java.io.IOException
     *             on I/O exception
     * @exception ServerBusyException
     *                when the server cannot handle more threads and the pool is full.
     */
    private void filter(InputStream in, OutputStream out, int length, boolean monitored) throws IOException, ServerBusyException {

        // Pipeline: the source object stream reads `in` into inputObjects, and the SAMLFilter
        // reads those and writes to oo. io reads oo and is what sendResponse writes to `out`.
        InputObjectStream inputObjects = new InputObjectStream();
        SourceObjectStream srcObjects = new SourceObjectStream(inputObjects);

        InputObjectStream io;

        Handler parentHandler = getParentHandler();
        // Every pool thread must be taken before any is started. If one is missing, those already
        // taken go back to the pool and ServerBusyException is thrown.
        ReusableThread srcThread = MuseProxy.getPool().get();
        if (srcThread == null)
        {
            String  messageKey = "SERVER_BUSY_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage( parentWebContext, messageKey,
                Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
            throw new ServerBusyException(message, messageKey);
        }

        srcThread.setName("ObjectStream Source(" + parentHandler.getSocket().getInetAddress().getHostAddress() + ")" + " [connection.id=" + parentHandler.getId() + "]" + " ");

        /*
         * collect threads and runnables - in order to ensure correct functioning
         * I will be able to release in case there is no possibility to run all
         * required modules simultaneously
         */

        Vector<ReusableThread> collectedThreads = new Vector<ReusableThread>();
        Vector<Runnable> collectedRunnables = new Vector<Runnable>();

        boolean serverTooBusy = false;
            ContentFilter filter = null;
            ICEClassLoader cl = MuseProxy.getFilterManager().getClassLoader();
            try {
                // The filter is loaded by name through the filter manager class loader and must
                // have a (WebModuleSAML, Request, Reply) constructor. Any failure is logged and
                // then reported as an IOException.
                Class<ContentFilter> samlFilterClass = (Class<ContentFilter>)cl.loadClass("com.soldetix.muse.proxy.filter.SAMLFilter");
                filter = (ContentFilter)samlFilterClass.getConstructor(WebModuleSAML.class, Request.class, Reply.class).newInstance(this, handledRequest, reply);
            } catch (Throwable t) {
                MuseProxy.log(1, this, "Cannot instantiate SAMLFilter: " + MuseProxyServerUtils.getStackTrace(t));
            }
            if (filter == null) {
                throw new IOException(ResourceBundleUtil.getLocalizedMessage(parentWebContext, 
                                        "INTERNAL_SAML_FILTER_NOT_CREATED"));
            }
            OutputObjectStream oo = new OutputObjectStream();
            io = new InputObjectStream(oo);

            filter.setInputObjectStream(inputObjects);
            filter.setOutputObjectStream(oo);

            ReusableThread rt = MuseProxy.getPool().get();
            if (rt == null)
            {
                serverTooBusy = true;
            }
            // Added before the busy check, so the release loop below also returns this thread.
            collectedThreads.add(rt);
            collectedRunnables.add(filter);


        // From here inputObjects is the filter's output side, which sendResponse consumes.
        inputObjects = io;

        /*
         * Here we have to wait that we either aquired all the modules
         * necessary for running, either release everything we got and throw
         * an exception because we have too small a pool size
         */
        if (serverTooBusy)
        {
            MuseProxy.getPool().put(srcThread);
            for (int i = 0; i < collectedThreads.size(); i++)
            {
                MuseProxy.getPool().put(collectedThreads.get(i));
            }

            String  messageKey = "SERVER_BUSY_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey,
                     Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));

            throw new ServerBusyException(message, messageKey);
        }

        /*
         * start and source threads
         */
        for (int i = 0; i < collectedThreads.size(); i++)
        {
            ((ReusableThread) collectedThreads.get(i)).setRunnable((Runnable) collectedRunnables.get(i));
        }
        collectedThreads = null;
        collectedRunnables = null;

        // Source and length must be set before the runnable is attached. A length of -1 means
        // unknown.
        srcObjects.setSourceInputStream(in);
        srcObjects.setSourceLength(length);

        srcThread.setRunnable(srcObjects);

        parentHandler.sendResponse(inputObjects, out, monitored);

        srcObjects.close();
        inputObjects = null;
        srcObjects = null;
    }

    /**
     * ***********************************************************************************
     * This method clone the whole and all the properties
     *
     * @return a clone of the actual object
     *
     */
    public Object clone() throws CloneNotSupportedException
    {
        WebModuleSAML webModule = (WebModuleSAML) super.clone();

        return webModule;
    }

    /**
     * *******************************************************************************************
     * Method verifyMuseProxySerial verify the MuseProxy unit sn against the original sn for which this version was
     * issued.
     *
     * @return boolean type variable, true if the expired date is ok.
     * @exception Exception
     *                if any exists
     */
    protected boolean verifyMuseProxySerial() throws Exception
    {
        // true only when both the life span and the upgrade check pass. Otherwise a 410 Gone reply
        // is built and marked for sending.
        boolean result = false;

        /*
         * we verify that it is not the expiration date or the boundaries of the serial number erroneous
         */
        if (MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid())
        {
            result = true;
        }
        else
        {
            /*
             * update the requested resource for error.
             */

            String resourceNotFound = MuseProxyServerUtils.escapeHTML(handledRequest.getURL());

            String messageKey =  "SSO_NOT_SERVED_SN";

            String message = ResourceBundleUtil.getLocalizedMessage(parentWebContext, messageKey,
                resourceNotFound, Constants.getProperty("PRODUCT_NAME"));

            reply = constructErrorReply(HttpURLConnection.HTTP_GONE, message, messageKey,
                getErrorStylesheetDefaultParameters());

            String errorMessage = "";
            // The life span is checked first, so the log names the first failing check.
            if (!MuseProxy.getMuseProxySerial().isLifeSpanValid())
            {
                errorMessage = "The Serial Number is out of its validity interval.";
            }
            else if (!MuseProxy.getMuseProxySerial().isUpgradeValid())
            {
                errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
            }

            MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + errorMessage + " Returning a \"410 Gone\" response to Client.");

            getParentHandler().setReply(reply);

            /*
            * when encountering such a problem the handling of the request
            * is stopped and the result is apparently taken by sending the
            * error message, so we will have to call markReplyForSending
            * here.
            */
            markReplyForSending(reply);
        }
        return result;
    }

    public boolean getTargetKeepAlive()
    {
        boolean result = false;

        try
        {
            // A missing or unreadable option counts as false.
            result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
        } catch (Exception e) {
            // if value can not be read just return false
        }

        return result;
    }

    public static void main(String[] args) {
        try {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("oneKey", "oneValue");
            long st = System.nanoTime();
            for (int i = 0; i < 1000000; i++) {
                String res = null;
                res = ht.get("oneKey");
            }
            long en = System.nanoTime();

            System.out.println("Took=" + (en - st));
        
            List<String> ls = new ArrayList<String>();
            ls.add("acb");
            System.out.println(ls.contains("ab"));

            String requestURL = "/MuseProxyFoundation/saml/sso/saml/discovery?entityID=sp-alpha-9797&returnIDParam=idp"; 

            System.out.println(requestURL.replaceFirst(".*?/saml(/.*)", "$1")); 

            URL tmp = new URL(new URL("http://www.company-a.example"), "http://www.company-b.example/myPath?q=232");
            System.out.println("url=" + tmp);
            tmp = new URL(new URL("http://www.company-a.example"), "/myPath?q=232");
            System.out.println("url=" + tmp);
            tmp = new URL(new URL("http://www.company-b.example"), "https://www.company-b.example/myPath?q=232");
            System.out.println("url=" + tmp);
            tmp = new URL(new URL("http://www.company-b.example/path1"), "??q=mine");
            System.out.println("url=" + tmp);
       
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                URL proxyURL = new URL ("http://alpha.company-b.example:443");
                int initPort = proxyURL.getPort();
                System.out.println("port:"+initPort);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    protected WebContextAuthentication authenticateRequest() {
		return null;
	}

    /**
     * true when the session holds metadata for any web context of type WebContextAdministrator. A
     * request without a session is never admin.
     */
    public boolean hasAdminRole() {
        ClientSession cs = handledRequest.getSession();
        if (cs == null) {
            return false;
        }
        Map<String, WebContextMetadata> wcm = cs.getWebContextsMetadata().getWebContextsMetadataMap();
        WebContextMetadata wcmtd = null;

        boolean isAdmin = false;
        synchronized (wcm){
            Collection<WebContextMetadata> col = wcm.values();
            for (WebContextMetadata val: col) {
                if (val.getWebContextConfiguration().getWebContext() instanceof WebContextAdministrator) {
                    isAdmin = true;
                    wcmtd = val;
                    break;
                }
            }
        }

        // With adminExtend set, each check also refreshes the session and the authentication of
        // the first module in the map's iteration order. Failures are only logged and do not
        // change the result.
        if (isAdmin && wcmtd != null && adminExtend) {
            try {
                cs.updateLastAccessedTime();
                Map<String, WebModule> wmMap = wcmtd.getWebContextConfiguration().getWebModules().getWebModulesMap();
                WebModule webModule = null;
                
                synchronized (wmMap) {
                    Collection<WebModule> wmCol = wmMap.values();
                    for (Iterator<WebModule> iterator = wmCol.iterator(); iterator.hasNext();) {
                        webModule = (WebModule)iterator.next();
                        break;
                    }
                }
                if (webModule != null) {
                    WebContextAuthentication wca = wcmtd.getWebContextAuthentications().getAuthenticationForWebModule(webModule);
                    if (wca != null) {
                           wca.updateLastAccessedTime();
                    }
                }
            } catch (Throwable t) {
                MuseProxy.log(1, this, "Unexpected exception while updating last access time: " + MuseProxyServerUtils.getStackTrace(t));
            }              
        }

        return isAdmin;
    }

    public boolean hasAccessToken () {

        // Only the first _rwpToken value is looked up. A known token gets its last access time
        // refreshed on every check.
        List<String> tokenP = handledRequest.getParameter("_rwpToken", false);
        if (tokenP == null || tokenP.size() <= 0 || (tokenP != null && tokenP.get(0) == null)) {
            return false;
        }
        AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(tokenP.get(0));
        if (authenticationToken == null) {
            return false;
        }
        authenticationToken.updateLastAccessedTime();

        return true;
    }
}
