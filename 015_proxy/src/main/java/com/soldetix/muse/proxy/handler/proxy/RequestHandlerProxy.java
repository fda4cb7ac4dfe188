/*
 * Acts as a forward proxy for requests that use CONNECT or name an absolute URL: it relays them to
 * the target host and streams the reply back, with optional caching, client authentication,
 * upstream proxy credentials and X-Forwarded-For. handleRequest checks the serial first and then
 * runs handleProxyRequest. That method makes at most MAXIMUM_RETRIES_NUMBER attempts, each on a
 * fresh clone of the original request, and passes body copying and cache filling to
 * processContent. State shared with the superclass is handledRequest, keepAlive and parentHandler.
 * load() must run first, because it creates the configuration that authentication, saveToDisk,
 * getRequestMappings and the timeout accessors read.
 */
package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.RequestAuthenticationException;
import com.soldetix.muse.proxy.authentication.jaas.AuthorizedCacheProxy;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.Copy;
import com.soldetix.muse.proxy.core.ExceptionWithDisplayStylesheet;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.Https;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request handler for proxy-style traffic that is also its own JMX model bean, so its
 * authentication timeout and request mappings can be read and changed at run time and written back
 * to its XML file.
 */
public class RequestHandlerProxy extends RequestHandler implements RequestHandlerProxyMBean  {

    /**
     *  The default configuration file for the RequestHandlerProxy if none is specified programmatically.
     */
    public static final String DEFAULT_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/handlers/RequestHandlerProxy.xml";

    /**
     *  The RequestHandlerProxyConfiguration used by this RequestHandlerProxy.
     */
    private RequestHandlerProxyConfiguration configuration;

    /**
     * A Client.
     */
    private Client clientConnection = null;

    /**
     *  A single instance of AuthorizedCacheProxy to authorize Requests.
     */

    private static AuthorizedCacheProxy authorizedCacheProxy = new AuthorizedCacheProxy();

    /**
     *  The maximum number of retries on a Request.
     */
    public static final int MAXIMUM_RETRIES_NUMBER = 2;

    /**
     * The superclass receives the arguments first. A null or empty path is then replaced by
     * DEFAULT_CONFIGURATION_FILE with its ${...} variable resolved, so load() and saveToDisk() get
     * a path even when the caller gave none.
     */
    public RequestHandlerProxy(RequestHandlerType type, String description, String configurationFilePath) {
        super(type, description, configurationFilePath);

        if (configurationFilePath == null || configurationFilePath.length() == 0) {
            //use default configuration file
            this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);
            MuseProxy.log(2, this, "No configuration file was provided. The default '"+this.configurationFilePath+"' will be used.");
        }
    }

    /**
     *  Loads and initializes the configuration for this RequestHandlerProxy.
     */
    @Override
    public void load() throws Exception {
        // A new configuration object is built on each call, so calling load() again drops any
        // values changed through the MBean setters and rereads them from the file.
        configuration = new RequestHandlerProxyConfiguration();
        RequestHandlerProxyConfigurationLoaderXml requestHandlerProxyConfigurationLoaderXml = configuration.getRequestHandlerProxyConfigurationLoaderXml();
        requestHandlerProxyConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);
        try {
            requestHandlerProxyConfigurationLoaderXml.load();
        } catch(Exception e) {
            // Any loader failure is turned into an IOException naming the handler type and the
            // file. Only the message of the cause is kept, not the cause itself.
            throw new IOException("Cannot load " + type.getIdentifier() + " configuration file '" + configurationFilePath + "': " + e.getMessage());
        }
    }

    /**
     *  Returns 'true' if this RequestHandlerProxy can handle this Request, 'false' otherwise.
     *
     * @param      request  See in superclass.
     */
    @Override
    public boolean canHandleRequest(Request request) {
        // CONNECT is accepted whatever its target, because its target is a host and port rather
        // than a path; the secure branch of handleProxyRequest tunnels it.
        if(request.getCommand().equals("CONNECT")) return true;

        if(!request.getURL().startsWith("/")) {
            return true;
        }

        return false;
    }

    /**
     *  See in superclass.
     *
     * @throws     Exception  See in superclass.
     */
    @Override
    public void handleRequest() throws Exception {

        try {

            // Both serial checks are made before any forwarding. If either fails, the client gets
            // a 410 reply and the built-in English text is used when the resource bundle has no
            // entry for the key.
            if(! MuseProxy.getMuseProxySerial().isLifeSpanValid() || ! MuseProxy.getMuseProxySerial().isUpgradeValid()) {
                //is not served

                String resourceNotServed = MuseProxyServerUtils.escapeHTML(handledRequest.getURL());
                String messageKey = "PROXY_NOT_SERVED_SN";
                String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, resourceNotServed, com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
                if(message == null)
                    message = "Resource: \""+resourceNotServed +"\" is not served - "+
                                  com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME")+" runs with disabled functionality due to licensing details.";

                // The error reply goes out before the log line. keepAlive is then cleared so the
                // client socket is closed after this response instead of waiting for another
                // request.
                sendErrorReplyToClient(410, message, messageKey);

                final String errorMessage;
                // The log text names the first failed check, testing lifetime before upgrade.
                // Given the outer condition the empty-string branch is not reached, but it keeps
                // the final variable assigned on every path.
                if(! MuseProxy.getMuseProxySerial().isLifeSpanValid())
                    errorMessage = "The Serial Number is out of its validity interval.";
                else
                    if(! MuseProxy.getMuseProxySerial().isUpgradeValid())
                        errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
                    else
                        errorMessage = "";

                MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+errorMessage+" Returning a \"410 Gone\" response to Client.");

                //signal to close client's socket
                keepAlive = false;
                return;

            } // end of 410 handling
            else {
                // With a valid serial the request goes to the proxy flow. Any Throwable from it,
                // including Errors, reaches the catch below.
                handleProxyRequest();
            }
        } // end of try
        catch(Throwable t) {
            // Exceptions that already carry a stylesheet are rethrown unchanged. Anything else is
            // wrapped with the no-resources error stylesheet option so the caller can render a
            // page for it.
            if(t instanceof ExceptionWithDisplayStylesheet)
                throw (ExceptionWithDisplayStylesheet)t;

            ExceptionWithDisplayStylesheet exceptionWithDisplayStylesheet = new ExceptionWithDisplayStylesheet(t, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
            throw exceptionWithDisplayStylesheet;
        }
    }



    /**
     *  Treats self as proxy server.
     *
     * @throws     Exception  If any errors occur while treating the proxy Operation.
     */
    public void handleProxyRequest() throws Exception {

        // Holds the request/reply pairs read from a target during this call only. The Location
        // rewrite below searches it to find which request produced the final reply.
        Vector<HttpMessagePair> httpMessagesTrace = new Vector<HttpMessagePair>();

        // Without a parent connection handler there is no client, cache or relay to use, so the
        // method returns without sending anything.
        if (parentHandler == null)
            return;

        // The parent handler is passed as the owner to the relay creator and to
        // sendRequest/recvReply. The X-Forwarded-For step also reads the client address from it
        // when it is a Handler.
        Object owner = parentHandler;

        Cache cache = parentHandler.getCache();
        Reply reply = parentHandler.getReply();

        // Kept in a field so that processContent and the error paths write to the same client
        // connection as this method.
        clientConnection = parentHandler.getClient();

        boolean secure; //https flag
        String loc;
        boolean usedCache = false;

        httpMessagesTrace.clear();


        // With MAXIMUM_RETRIES_NUMBER at 2 the loop runs at most twice: the first attempt plus one
        // retry after a socket error or a RetryRequestException.
        int retriesNumber = MAXIMUM_RETRIES_NUMBER;             //max number of allowed retries on a Request
        int currentReissuesCount = 0;                           //current number of Request retries; if it reaches the retriesNumber limit the process of getting a Reply from the target host is interrupted

        boolean allowReusingConnection = getTargetKeepAlive();  //can reuse the connection to the target host;
                                                                           //if 'retry.request' exception occurs during the while execution for the
                                                                           //current Request - the socket is closed and 'allowReusingConnection'
                                                                           //is passed to 'RelaysCreator' as false, meaning a new socket must be opened when retrying.

        //save initial request
        Request savedRequest = handledRequest;

        //get Reply while reply is null and 'currentReissuesCount' is lower than 'MAXIMUM_RETRIES_NUMBER'
        while(reply == null && currentReissuesCount < retriesNumber) {

            //reset the handledRequest to the initial request's state
            handledRequest = savedRequest.clone();

            //count this attempt
            currentReissuesCount++;

            // Reset on each attempt so a retry does not treat a fresh relay reply as a cache hit.
            usedCache = false;

            //SSL Handling
            secure = false;

            // For CONNECT, the cache is skipped, an HTTPS relay is built, and after the reply the
            // tunnel branch copies raw bytes both ways.
            if(handledRequest.getCommand().equals("CONNECT")) {
                //client requests secure connection

                secure = true;

            }
            else {

                if(MuseProxyUtils.startsWith(handledRequest.getURL(), "https://", 0, true)) {
                    //Netscape bug handling

                    MuseProxy.log(2, this, "[connection.id="+parentHandler.getId()+"] Netscape keep-alive bug: "+handledRequest.getURL());
                    keepAlive = false;
                    return;
                }
                else
                    if(! MuseProxyUtils.startsWith(handledRequest.getURL(), "http://", 0, true)) {
                        //not an absolute http URL; only served when a proxy host is configured

                        if(MuseProxy.getOptions().getString("PROXY_HOST")==null || MuseProxy.getOptions().getString("PROXY_HOST").length()==0) {

                            // A PROXY_HOST that is null or empty counts as unset, and the client
                            // then gets a 400 reply with the localized REQUEST_NOT_SERVED text.
                            String messageKey = "REQUEST_NOT_SERVED";
                            String message = ResourceBundleUtil.getGlobalLocalizedMessage(
                                    messageKey,
                                    com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
                            sendErrorReplyToClient(400, message, messageKey);

                            keepAlive = false;
                            return;
                        }
                    }
            }

            //Keep-Alive Handling
            if(MuseProxy.getOptions().getBoolean("KEEP_ALIVE")) {
                // The client's keep-alive wish is honoured only when the global KEEP_ALIVE option
                // is on. The reply's setKeepAlive may narrow this value again later.
                keepAlive = handledRequest.wantsKeepAlive();
            } else {
                keepAlive = false;
            }


            //Authentication Handling

            if(!authenticateHandledRequest()) {
                // A failed authentication yields a 407 reply built directly rather than through
                // sendErrorReplyToClient, because it needs the extra Proxy-Authenticate and
                // Connection headers set below.
                String messageKey = "PROXY_AUTH";
                String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
                HttpError httpError = new HttpError(parentHandler.getId(), 407, message, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
                httpError.setErrorMessageKey(messageKey);
                httpError.initHttpErrorReply();
                MuseProxy.log(4, this, "[connection.id="+parentHandler.getId()+"] ACCESS DENIED for : "+clientConnection.getInetAddress());

                // The Basic challenge uses the PRODUCT_ID property as realm. Connection: Close
                // tells the client this socket ends after the reply.
                httpError.getReply().setHeaderField("Proxy-Authenticate", "Basic realm=\"" + com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_ID") + "\"");
                httpError.getReply().setHeaderField("Connection", "Close");
                // keepAlive is cleared both after a successful write and after the try, so the
                // socket is dropped even when the write throws an IOException.
                try {
                    httpError.writeToClient(clientConnection);

                    //signal to close client's socket
                    keepAlive = false;
                } catch(IOException e) {
                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));
                }
                //signal to close client's socket
                keepAlive = false;
                return;
            }

            // the user the login named, on the client's request that the access log writes
            savedRequest.setAttribute("logUserID", handledRequest.getAttribute("logUserID"));
            //end of Authentication Handling

            //CACHING
            if(MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !secure) {
                // Only non-CONNECT requests consult the cache, and only while the CACHE_ENABLED
                // option is on.
                Reply cachedReply = null;
                // The check and the build of the reply happen under the cache's monitor, so
                // another thread locking the same cache cannot change the entry between IsCached
                // and constructReply.
                synchronized(cache) {
                    //verifies if cache contains the document
                    if(cache.IsCached(handledRequest)) {
                        cachedReply = cache.constructReply(handledRequest);
                    }
                }
                // A cache hit becomes the parent handler's reply, and the relay steps below are
                // skipped. Because reply is now non-null, the loop ends after this pass.
                if(cachedReply != null) {
                    parentHandler.setReply(cachedReply);
                    reply = parentHandler.getReply();
                    // setKeepAlive returns the value actually in effect for this reply, and that
                    // value replaces the flag.
                    keepAlive = reply.setKeepAlive(keepAlive);
                    //save <req,rep> pair for tracing
                    parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
                    usedCache = true;
                }
            }

            if(!usedCache) {
                //Sockets creation
                try {
                    // The catch clauses go from most to least specific: unknown host and refused
                    // connection give 503, connect timeout and any other IOException give 504.
                    // Each one closes the client connection and ends the method.
                    if(secure) {
                        // The HTTPS relay gets no reuse flag, unlike the plain relay below.
                        parentHandler.setHttpRelay(RelaysCreator.createHttpsRelay(owner, handledRequest));
                    } else {
                        // allowReusingConnection becomes false after a RetryRequestException, so a
                        // retry then asks for a new socket instead of a pooled one.
                        parentHandler.setHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                    }
                } catch(UnknownHostException e) {

                    String messageKey = "TARGET_HOST_NOT_RESOLVED";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
                    sendErrorReplyToClient(503, message, messageKey);

                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                    //signal to close client's socket
                    keepAlive = false;
                    return;
                } catch(ConnectException e) {

                    String messageKey = "TARGET_HOST_CANNOT_CONNECT";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
                    sendErrorReplyToClient(503, message, messageKey);

                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                    //signal to close client's socket
                    keepAlive = false;
                    return;
                } catch(SocketTimeoutException e) {

                    String messageKey = "TARGET_HOST_TIMED_OUT";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
                    sendErrorReplyToClient(504, message, messageKey);

                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                    //signal to close client's socket
                    keepAlive = false;
                    return;
                } catch(IOException e) {
                    String messageKey = "TARGET_HOST_CANNOT_CONNECT";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
                    sendErrorReplyToClient(504, message, messageKey);
                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));
                    //signal to close client's socket
                    keepAlive = false;
                    return;
                }

                //get the HttpRelay from the parent handler
                HttpRelay http = parentHandler.getHttpRelay();

                //Writing the request to host socket
                if(http == null && reply == null) {
                    // Reached when relay creation returned null without throwing. reply is always
                    // null here, because the loop only runs while it is null and the cache path
                    // was skipped, so the test amounts to a missing relay.
                    String messageKey = "LINK_CANNOT_BE_INTERPRETED";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(
                            messageKey,
                            com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_ID"));

                    sendErrorReplyToClient(503, message, messageKey);

                    //signal to close client's socket
                    keepAlive = false;

                    return;
                }

                // RetryRequestException and any other Exception from sending or receiving are
                // handled by the outer catches. Socket and interrupted-I/O errors during the read
                // are handled by the inner try.
                try {
                    if(http != null) {

                        // A relay may be reused from an earlier request, so listeners left from
                        // that use are removed before this exchange starts.
                        if(http instanceof Connection) {
                            //remove all CountingInputStream listeners
                            ((Connection)http).removeCountingInputStreamListeners();
                        }


                        //removes the HopByHop headers from the Request and adds to the Request the user
                        //proxy authorization credentials (if any)
                        handledRequest.removeHopByHopHeaders();

                        // Upstream credentials come from global options. A null or empty user name
                        // means no Proxy-Authorization header is added; the password is used only
                        // together with a user name.
                        String proxyAuthorizationUserName = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
                        String proxyAuthorizationUserPassword = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");

                        if(proxyAuthorizationUserName != null && proxyAuthorizationUserName.length() > 0) {
                            AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);

                            //set Proxy-Authorization header
                            handledRequest.setHeaderField("Proxy-Authorization", authorizationBasic.computeAuthorization());
                        }

                        //set local server IP address
                        if(http instanceof Connection)
                            ((Connection)http).setLocalServerIpAddress(parentHandler.getServerIP());

                        //set X-FORWARDED-FOR header
                        boolean useXFF = Boolean.valueOf(MuseProxy.getOptions().getString("X_FORWARDED_FOR"));
                        // X-Forwarded-For is added only when the X_FORWARDED_FOR option parses as
                        // true, the relay is not an HTTPS tunnel, and the owner is a Handler that
                        // can report the client address.
                        if(useXFF && !(http instanceof Https) && (owner instanceof Handler)) {

                            // The client socket address is preferred. getSourceIP is the fallback
                            // when the handler has no client object.
                            String clientIP = null;
                            if(((Handler)owner).getClient() != null)
                                clientIP = ((Handler)owner).getClient().getInetAddress().getHostAddress();
                            else
                                clientIP = ((Handler)owner).getSourceIP();

                            // No entry is added when the client address is unknown or equals this
                            // server's own IP.
                            if((clientIP != null) && !clientIP.equals(parentHandler.getServerIP())) {

                                String xff = "";
                                if(handledRequest.containsHeaderField("X-Forwarded-For")) {
                                    xff = handledRequest.getHeaderField("X-Forwarded-For") + ", ";
                                    handledRequest.removeHeaderField("X-Forwarded-For");
                                }

                                xff = xff + clientIP;
                                handledRequest.setHeaderField("X-Forwarded-For", xff);
                            }

                        } //end XFF handling

                        //send request to host
                        http.sendRequest(owner, handledRequest);

                        //reads the reply from the Host socket
                        if(http instanceof Http) {
                            ((Http)http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                        }

                        //statistics - 220
                        if(handledRequest!=null) {
                            // Statistics code 220 records the bytes, method, protocol and URL of
                            // the request sent to the target.
                            MuseProxy.getStatistics().log(200, this, "220", parentHandler.getId(),
                                    ""+handledRequest.getFinalSize(),
                                    handledRequest.getCommand(),
                                    handledRequest.getProtocol(),
                                    handledRequest.getURL());
                        }

                        // The read timeout for plain relays is set just before this read. Its
                        // SocketTimeoutException must be caught before InterruptedIOException, its
                        // superclass, so timeouts give a 504 instead of a retry.
                        try {
                            parentHandler.setReply(http.recvReply(owner, handledRequest));
                            reply = parentHandler.getReply();
                            if (reply != null) {
                                // The flag starts false so the first 240 statistics entry for this
                                // reply is logged, and it guards against logging that entry twice.
                                reply.setAttribute("MessageTargetBytesInLogged", false);

                                //statistics - 230
                                if(handledRequest!=null) {
                                    // Statistics code 230 records the reply's initial size and
                                    // status code.
                                    MuseProxy.getStatistics().log(200, this, "230", parentHandler.getId(),
                                            ""+reply.getInitialSize(),
                                            ""+reply.getStatusCode());
                                }
                            }

                            //save <req,rep> pair for tracing
                            httpMessagesTrace.add(new HttpMessagePair(handledRequest, reply));
                        } catch(SocketTimeoutException e) {

                            // A read timeout is not retried. The client gets a 504 reply and the
                            // connection is closed.
                            String messageKey = "READ_REPLY_TIMED_OUT";
                            String message;
                            message = ResourceBundleUtil.getGlobalLocalizedMessage(
                                    messageKey,
                                    com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
                            sendErrorReplyToClient(504, message, messageKey);

                            MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                            //signal to close client's socket
                            keepAlive = false;
                            return;
                        }catch(SocketException se){
                            // A socket error while reading is retried on a new relay. The relay is
                            // removed from the parent handler first so it is not reused.
                            MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(se));

                            //close httpRelay, get new, retry request
                            parentHandler.updateHttpRelay(null);
                            http.close();
                            http = null;

                            // reply is still null here, so the loop runs again while attempts
                            // remain. allowReusingConnection is left as it is, unlike the
                            // RetryRequestException path.
                            continue;
                        }catch(InterruptedIOException e){
                            // Interrupted reads other than timeouts are treated like socket
                            // errors: the relay is dropped and the request is retried.
                            MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));
                            //close httpRelay, get new, retry
                            parentHandler.updateHttpRelay(null);
                            http.close();
                            http = null;
                            continue;
                        }
                    }
                } catch(RetryRequestException e) {
                    /*
                        When a RetryRequestException occurs, the http relay used is closed and
                        a new connection to the target host is opened and used the next time a
                        reply is needed (see code at the top). The number of retries on a Request
                        is limited.
                     */

                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8))
                        MuseProxy.log(8, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                    // The relay is detached from the parent handler before it is closed, so no
                    // later code picks up the closed relay.
                    parentHandler.updateHttpRelay(null);
                    http.close();
                    http = null;
                    // From now on the relay creator must open a new socket for this request rather
                    // than reuse a pooled connection.
                    allowReusingConnection = false;

                    // The parent handler's reply is cleared so no partial reply from the failed
                    // exchange is kept.
                    parentHandler.setReply(null);
                    continue;

                } catch(Exception e) {

                    // Any other failure during the exchange gives a 503 whose localized text
                    // includes the exception message.
                    String messageKey = "RELAY_EXCEPTION";
                    String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey,
                            e.getMessage());
                    sendErrorReplyToClient(503, message, messageKey);

                    MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));

                    //signal to close client's socket
                    keepAlive = false;
                    return;
                }
            }

            // Past this point reply is non-null, coming either from the cache or from the target.
            MuseProxy.getMonitor().update(parentHandler);

            //Location Handling
            loc = reply.getHeaderField("Location");
            // Only host-relative values are rewritten: '/x' matches, while '//host/x' and absolute
            // URLs do not. The base is taken from the request that produced this reply.
            if(loc != null && loc.startsWith("/") && ! loc.startsWith("/", 1)) {
                //a host-relative Location is made absolute using the scheme and host of the request that produced this reply
                Request associatedRequest = null;
                // The match is by object identity, so only a reply read from the target in this
                // call can match.
                for(int i=0; i<httpMessagesTrace.size(); i++) {
                    HttpMessagePair httpMessagePair = (HttpMessagePair) httpMessagesTrace.elementAt(i);
                    if(httpMessagePair.getReply() == reply) {
                        associatedRequest = httpMessagePair.getRequest();
                        break;
                    }
                }

                if(associatedRequest != null) {
                    String requestedURL = associatedRequest.getURL();
                    int pos;
                    if(MuseProxyUtils.startsWith(requestedURL, "http://", 0, true)) {
                        pos = requestedURL.indexOf("/", "http://".length());
                        if(pos==-1)
                            pos = requestedURL.length();
                        String location = requestedURL.substring(0, pos)+loc;

                        // set location
                        reply.setHeaderField("Location", location);
                        //signal to Reply to print full URL Location
                        reply.setAttribute("FullURLLocation", true);
                    }
                }
            }

            // Applied here as well as on the cache path, so the flag matches the final reply
            // before it is written.
            keepAlive = reply.setKeepAlive(keepAlive);

            // A missing or non-numeric Content-Length leaves -1, because Integer.parseInt throws
            // NumberFormatException for null as well as for bad text.
            int contentLength = -1;
            try {
                contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
            } catch(NumberFormatException e) {}

            MuseProxy.getMonitor().update(parentHandler);

            // CONNECT tunnel: the reply is written to the client, then bytes are copied both ways
            // until either side stops.
            if(secure) {

                // Only the HTTPS relay is built when secure is set, so the cast matches what was
                // created above.
                Https https = (Https) parentHandler.getHttpRelay();
                //set the Client connection timeout to the READ_TIMEOUT
                clientConnection.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
                https.setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));

                // The reply to the CONNECT is written before any tunnelled bytes, so the client
                // knows the tunnel is ready.
                clientConnection.write(reply);

                try {

                    // Client-to-target copying runs on a pooled thread while the current thread
                    // copies target-to-client.
                    Copy cp = new Copy(clientConnection.getInputStream(), https.getOutputStream());

                    ReusableThread thread = MuseProxy.getThread(cp);
                    // With no free pooled thread a ServerBusyException is thrown. The catches
                    // below do not match it, so it leaves the method after the finally clears
                    // keepAlive.
                    if(thread == null) {
                        String messageKey = "SERVER_BUSY_EXCEPTION";
                        String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey,
                                com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"),
                                com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID"));
                        throw new ServerBusyException(message, messageKey);
                    }

                    // -1 is passed as the length, the same value used above for an unknown
                    // Content-Length, so the copy is not bounded by a byte count.
                    copy(https.getInputStream(), clientConnection.getOutputStream(), -1, true);

                    // The client is closed once the target side of the tunnel ends. Timeouts and
                    // broken pipes are swallowed, and the tunnel is never kept alive.
                    parentHandler.closeClient();
                } catch(InterruptedIOException e) {
                    //read timed out
                } catch(SocketException e) {
                    //broken pipe
                } finally {
                    // set close client's socket
                    keepAlive = false;
                }

                //statistics - 240 ( bytes messages target -> client)
                if(handledRequest != null && reply != null && (reply.getAttribute("MessageTargetBytesInLogged") ==null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) {
                    // The 240 entry is logged only when the attribute is missing or false, then
                    // set to true so later paths do not log it again.
                    MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), ""+reply.getInitialSize());

                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }

                // reply is non-null here, so continue ends the loop rather than retrying.
                continue;
            }

            // A HEAD reply never carries a body even when it has content headers, so HEAD goes to
            // the headers-only branch.
            if(reply.hasContent() && !"HEAD".equals(handledRequest.getCommand())) {
                try {
                    // processContent returns the keep-alive flag that was in effect after the body
                    // was written, or false when nothing could be sent.
                    keepAlive = processContent(reply, usedCache, keepAlive, cache);
                } catch (IOException e) {
                    // close connection, no further reply is expected
                    parentHandler.close();
                    // A failed body transfer leaves the stream in an unknown state, so the whole
                    // parent connection is closed before the exception is rethrown.
                    throw e;
                } catch (InterruptedException e) {
                    // close connection, no further reply is expected
                    parentHandler.close();
                    // keepAlive is cleared here as well, so the client socket is not kept after an
                    // interrupted transfer.
                    keepAlive = false;
                    throw e;
                }
                // With Content-Length 0 there is no body byte to return, so the parent handler
                // closes the client side after the headers.
                if (contentLength == 0) {
                    // notifies parentHandler that the reply has no byte to be returned to the client
                    parentHandler.closeClient();
                }

            } else {
                // no content or HEAD request: only the reply headers are written to the client
                if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8))
                    MuseProxy.log(8, this, "[connection.id="+parentHandler.getId()+"] NO CONTENT : "+handledRequest.getURL());

                 // Socket errors while writing the headers are logged only while the proxy is
                 // alive and are then ignored.
                 try {
                     if((MuseProxy.getLog()!=null) && ((MuseProxy.getLog().getLoggingLevel() & 8)==8))
                        MuseProxy.log(8, this, "[connection.id="+parentHandler.getId()+"] WROTE REPLY: "+reply.toString());

                    // HEAD replies close the client connection after the headers.
                    if("HEAD".equals(handledRequest.getCommand())) {
                        keepAlive = false;
                    }
                    // setKeepAlive is applied just before the write so the headers sent match the
                    // final flag.
                    keepAlive = reply.setKeepAlive(keepAlive);
                    clientConnection.write(reply);
                 } catch(SocketException e) {
                     // While the proxy is shutting down, failed writes are not logged.
                     if(MuseProxy.isAlive())
                         MuseProxy.log(1, this, "[connection.id="+parentHandler.getId()+"] "+MuseProxyServerUtils.getStackTrace(e));
                 }


                 //statistics - 240 ( bytes messages target -> client)
                 if(handledRequest != null && reply != null && (reply.getAttribute("MessageTargetBytesInLogged") ==null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) {
                    // Same one-time 240 guard as in the other paths.
                    MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), ""+reply.getInitialSize());

                    reply.setAttribute("MessageTargetBytesInLogged", true);
                } //end 240

            }




        } // close while - get Reply

        // no reply could be read from the target within the allowed attempts
        if (reply == null) {
            // Reached when every attempt ended in a socket error or a retry request. The client
            // gets a 503 and the connection is closed.
            String messageKey = "TARGET_HOST_CANNOT_CONNECT";
            String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, com.soldetix.muse.proxy.Constants.getProperty("PRODUCT_NAME"));
            sendErrorReplyToClient(503, message, messageKey);

            //signal to close client's socket
            keepAlive = false;
            return;
        }

        // close the cache file stream of the reply, if any
        if (reply != null) {
            // A reply built from the cache may hold an open stream on its cache file; it is closed
            // once the reply has been written.
            InputStream cacheFileInputStream = reply.getCacheFileInputStream();
            if (cacheFileInputStream != null) {
                    cacheFileInputStream.close();
                    cacheFileInputStream = null;
            }
        }


    }


    /**
     * sets the Reply content and writes the reply to the Client
     *
     * @return The value of the keepAlive flag.
     */
    private boolean processContent(Reply reply, boolean usedCache, boolean keepAlive, Cache cache) throws IOException, InterruptedException, ServerBusyException {
        // The same test as in the caller is repeated, so a call for a reply without body, or for
        // HEAD, returns false and writes nothing.
        if(reply.hasContent() && !"HEAD".equals(handledRequest.getCommand())) {

            // The empty string stands in for the connection id in log lines when there is no
            // parent handler.
            String parentHandlerId = "";
            if(parentHandler != null) parentHandlerId = parentHandler.getId();

            //read content
            InputStream in = null;
            int contentLength = -1;
            // Chunked replies are read through their chunked stream and keep contentLength at -1.
            // Other replies use their raw content and the parsed Content-Length.
            boolean isChunked = reply.isChunked();
            if (isChunked) {
                // reply has content and it is chunked
                in = reply.getChunkedInputStream();
            } else {
                // reply has content and it is not chunked
                in = reply.getContent();
                try {
                    contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                } catch(NumberFormatException e) {}
            }

            //no content stream is available
            if(in == null) {
                // With no stream the reply headers are not written either, and false tells the
                // caller not to keep the connection.
                MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] No inputstream.");
                return false;
            }

            in = new BufferedInputStream(in);
            // Only non-chunked replies from the target are cached, while caching is enabled and no
            // entry already exists for the request.
            if(!isChunked && MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !usedCache && !cache.IsCached(handledRequest)) {
                // Caching starts only if the cache accepts this request/reply pair. Otherwise the
                // body goes straight to the client.
                if(cache.startCaching(handledRequest,reply)) {
                    // Hop-by-hop headers are removed before the headers are written to the file,
                    // so they are not stored with the entry.
                    reply.removeHopByHopHeaders();
                    FileOutputStream fileOutputStream = cache.getFileOutputStream(handledRequest.getURL().toString());
                    String s = null;
                    Enumeration<String> headers = reply.getHeaders();
                    try {
                        // When no file could be opened, nothing is written and the URL is not
                        // added to the table. The finally block below still ends caching.
                        if(fileOutputStream == null) {
                            // cache page was not created
                        } else {
                            // The entry is laid out like an HTTP message: for example 'HTTP/1.1
                            // 200 OK', then 'Content-Type: text/html', then an empty line and the
                            // body. Each line ends in a single newline.
                            if(headers.hasMoreElements()) {
                                //statusLine
                                s = reply.getStatusLine() + "\n";
                                fileOutputStream.write(s.getBytes());

                                //other headers lines
                                while(headers.hasMoreElements()) {
                                    s = (String)headers.nextElement();
                                    // A header with several values gets one line per value, so
                                    // repeated headers such as Set-Cookie are kept as separate
                                    // lines.
                                    int cnt = reply.getHeaderValueCount(s);
                                    for(int i=0;i < cnt;i++) {
                                        String ss = s + ": " + reply.getHeaderField(s,i) + "\n";
                                        fileOutputStream.write(ss.getBytes());
                                    }
                                }
                                fileOutputStream.write("\n".getBytes());

                                // copy response body to the cache file
                                copy(in, fileOutputStream,contentLength, true);
                            }
                            // The URL is added to the table once the file has been written,
                            // including when the reply had no headers.
                            cache.AddToTable(handledRequest.getURL().toString());
                        }
                    } catch(IOException e) {
                        // On an I/O failure the file is closed, the incomplete entry is removed
                        // and the exception is rethrown to the caller, which closes the
                        // connection.
                        try {
                            fileOutputStream.close();
                        } catch(IOException ee) {
                            MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(ee));
                        }

                    MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(e));
                        //remove incomplete entry from cache
                        if((MuseProxy.getLog()!=null) && ((MuseProxy.getLog().getLoggingLevel() & 8)==8))
                            MuseProxy.log(8, this, "[connection.id="+parentHandlerId+"] DELETE incomplete entry from cache: "+handledRequest.getURL());
                        cache.stopCaching(handledRequest, reply);
                        try {cache.deleteCacheEntry(handledRequest.getURL());} catch(Throwable e1) {};
                        // close client connection
                        keepAlive = false;
                        throw e;
                    } catch(Exception e) {
                        // Other failures get the same cleanup but are not rethrown, so the body is
                        // still sent to the client from the stream that was opened.
                        try {
                            fileOutputStream.close();
                        } catch(IOException ee) {
                            MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(ee));
                        }
                    MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(e));
                         //remove incomplete entry from cache
                        if((MuseProxy.getLog()!=null) && ((MuseProxy.getLog().getLoggingLevel() & 8)==8))
                            MuseProxy.log(8, this, "[connection.id="+parentHandlerId+"] DELETE incomplete entry from cache: "+handledRequest.getURL());
                        cache.stopCaching(handledRequest, reply);
                        try {cache.deleteCacheEntry(handledRequest.getURL());} catch(Throwable e1) {};

                    } finally {
                        // The file is closed on every path before the entry is read back, so
                        // constructReply reads a complete file.
                        try {
                            if(fileOutputStream != null)
                                fileOutputStream.close();
                        } catch(IOException ee) {
                            MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(ee));
                        }

                        // continue with the reply read back from the cache
                        cache.stopCaching(handledRequest, reply);
                        // The cache file stream was closed just above, so it can now be read back.
                        // When the entry can be read back, both the reply and the content stream
                        // come from the cache, not from the target.
                        Reply cachedReply = cache.constructReply(handledRequest);
                        // When the entry can be rebuilt, the reply and its content stream come
                        // from the cache from here on. Otherwise the original reply and stream are
                        // kept.
                        if(cachedReply != null) {
                            parentHandler.setReply(cachedReply);
                            reply = cachedReply;
                            in = reply.getContent();
                            keepAlive = reply.setKeepAlive(keepAlive);
                        } // end if
                    } // end caching
                }
            } //system cache


            try {
                // The headers go out first. An IOException here is only logged, and the body copy
                // below is still attempted.
                clientConnection.write(reply);
                // system => wrote a reply to client
                if((MuseProxy.getLog()!=null) && ((MuseProxy.getLog().getLoggingLevel() & 8)==8))
                    MuseProxy.log(8, this, "[connection.id="+parentHandlerId+"] WROTE REPLY: "+reply.toString());

            } catch(IOException e) {
                 MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] "+MuseProxyServerUtils.getStackTrace(e));
            }

            // A reply rebuilt from the cache may report no content, and then only the statistics
            // entry is logged before returning false.
            if(!reply.hasContent()) {
                //statistics - 240 ( bytes messages target -> client)
                if(handledRequest != null && reply != null && (reply.getAttribute("MessageTargetBytesInLogged") ==null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) {
                    MuseProxy.getStatistics().log(200, this, "240", parentHandlerId, ""+reply.getInitialSize());

                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }


                return false;
            }

            // A chunked body is copied decoded with no length to announce, so the connection is
            // closed after it.
            if(isChunked) {
                keepAlive = false;
            }
            // The flag is set on the reply after the headers have been written.
            keepAlive = reply.setKeepAlive(keepAlive);

            //write content
            try {
                // The body is copied to the client using the known length or -1. On success the
                // current keep-alive flag is returned.
                copy(in, clientConnection.getOutputStream(), contentLength, true);

                return keepAlive;
            } catch(SocketException e) {
                // The socket error is replaced by one whose message points at the client closing
                // early. It keeps the original stack trace so logs still show where it happened.
                SocketException newSocketException = new SocketException("The Client(browser) closed the connection without reading all the response.");
                newSocketException.setStackTrace(e.getStackTrace());

                throw newSocketException;
            } finally {

                //statistics - 240 ( bytes messages target -> client)
                if(handledRequest != null && reply != null && (reply.getAttribute("MessageTargetBytesInLogged") ==null || !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) {
                    // Logged in finally, so the 240 entry is written whether or not the copy
                    // succeeded, at most once per reply.
                    MuseProxy.getStatistics().log(200, this, "240", parentHandlerId, ""+reply.getInitialSize());

                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }
            }//end - 240

        } // close if - Content length > 0

        // Reached only when the guard at the top fails.
        return false;
    }// end processContent



    /**
     *  Authenticates the current handled Request.
     *
     * @return     'true' if the Request could be authenticated, 'false' otherwise.
     */
    private boolean authenticateHandledRequest() {

        // A new authenticator is built per request with the shared static cache and the loaded
        // request mappings, so load() must have run before this.
        RequestHandlerAuthenticatorProxy authenticator = new RequestHandlerAuthenticatorProxy(this, authorizedCacheProxy, configuration.getRequestMappings());

        try {
            // The authenticator decides from the request as it is now, which is a clone of the
            // saved request for the current attempt.
            return authenticator.handleRequest(handledRequest);
        } catch(RequestAuthenticationException e) {
            String parentHandlerId = "";
            if(parentHandler != null) parentHandlerId = parentHandler.getId();
            MuseProxy.log(1, this, "[connection.id= "+parentHandlerId+"] Authentication failed: "+MuseProxyServerUtils.getStackTrace(e));
            // An authentication exception is logged and treated like a plain denial, so the caller
            // sends the 407 reply.
            return false;
        }
    }


    /**
     *  See in superclass.
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {

        // The object name is the root name plus ',name=' and the handler type identifier, so each
        // handler type gets its own bean.
        ProxyMBeanUtil.registerModelMBean(mbeanServer, RequestHandlerProxyMBean.mBeanInfo, this, rootObjectName +",name="+type.getIdentifier());
        MuseProxy.log(4, this, "Registered JMX monitoring for the \""+type.getIdentifier()+"\" Request Handler MBean.");

    }


    /**
     *  See in superclass method.
     */
    @Override
    public void saveToDisk() {
        // Nothing is saved without a path. An existing path that does not point to a file raises a
        // RuntimeException.
        String configurationFilePath = this.configurationFilePath;
        if((configurationFilePath == null) || (configurationFilePath.length() == 0)) return;

        final File configurationFile = new File(configurationFilePath);
        //check if 'configurationFile' is valid (exists)
        if(!configurationFile.exists()) {
            throw new RuntimeException("Invalid RequestHandlerProxy Configuration File: '"+configurationFilePath+"'.");
        }

        Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
        RequestHandlerProxyConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerProxyConfigurationSaverXml();
        RequestHandlerProxyConfigurationSaverXml cloneOfConfigurationSaverXml = null;
        try {
            // The saver is cloned and given a new document, so this save does not change the saver
            // held by the configuration.
            cloneOfConfigurationSaverXml = (RequestHandlerProxyConfigurationSaverXml)configurationSaverXml.clone();
        } catch(CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  "+cnse.getMessage());
        }
        cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);

        //update values for the properties having new values if the 'configuration' private object
        try {
            // The clone writes the current configuration values as a tree, and its root element is
            // added to the new document.
            cloneOfConfigurationSaverXml.save();
        } catch(Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  "+e.getMessage());
        }
        Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();
        savedConfigurationDocument.appendChild(savedConfigurationRootElement);




        //write to disk
        Document document = null;
        try {
            // The file on disk is parsed again so that only element values change, while the rest
            // of its content is kept.
            document = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch(Exception e) {
            throw new RuntimeException("Invalid '"+configurationFilePath+"' XML RequestHandlerProxy Configuration File: "+e.getMessage());
        }

        //only the values of the element children of ICE-CONFIG are modified
        Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
        // Only element children of the first ICE-CONFIG element are visited. Text and comment
        // nodes between them are skipped.
        NodeList childs = iceConfig.getChildNodes();
        for(int i = 0; i < childs.getLength(); i++) {
            Node node = (Node)childs.item(i);

            if(node.getNodeType() != Node.ELEMENT_NODE) continue;

            String nodeName = node.getNodeName();

            // The value with the same tag name is looked up in the saved tree. When the lookup
            // yields no value the file's element is left as it is.
            Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
            String newValue = ICEXmlUtil.getNodeValue(newValueElement);

            if(newValue != null) {
                // All existing children are removed before the new text is added, so the element
                // ends up holding a single text node.
                while(node.getFirstChild() != null) {
                    node.removeChild(node.getFirstChild());
                }

                node.appendChild(document.createTextNode(newValue));
            }
        }

        //save 'document'
        boolean successfullySaved = false;
        try {
            // A failed write, whether it throws or returns false, ends in a RuntimeException
            // naming the file.
            successfullySaved = MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
        } catch(Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  "+e.getMessage());
        }
        if(successfullySaved)
            MuseProxy.log(4, this, "RequestHandlerProxy configuration file "+configurationFile.getAbsolutePath()+" was successfully saved.");
        else
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration File: '"+configurationFilePath+"'.");
    }



    @Override
    public long getAuthenticationTimeout() {
        // Reads from the configuration built by load(), so it fails if load() has not run yet.
        return configuration.getAuthenticationTimeout();
    }

    @Override
    public void setAuthenticationTimeout(long authenticationTimeout) {
        // Setting the same value again is a no-op. An old value of -1 skips the log line but still
        // stores the new value.
        long oldValue = getAuthenticationTimeout();
        if(oldValue == authenticationTimeout)
            return;

        // Only the in-memory configuration changes here. The file on disk changes only when
        // saveToDisk is called.
        configuration.setAuthenticationTimeout(authenticationTimeout);

        // register the operation in log
        if(oldValue != -1L) {
            MuseProxy.log(4, this, "The value for the RequestHandlerProxy " +
            	"AUTHENTICATION_TIMEOUT" +
    		    " property was changed from \"" + oldValue + "\" to \"" + authenticationTimeout + "\".");
        }
    }


    @Override
    public String getRequestMappings() {

        // Requires an existing configuration file, like saveToDisk, even though nothing is written
        // to disk here.
        String configurationFilePath = this.configurationFilePath;
        if((configurationFilePath == null) || (configurationFilePath.length() == 0))
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration.");



        File configurationFile = new File(configurationFilePath);
        //check if 'configurationFile' is valid (exists)
        if(!configurationFile.exists()) {
            // configurationFile does not exists
            throw new RuntimeException("Invalid RequestHandlerProxy Configuration File: '"+configurationFilePath+"'.");
        }

        Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
        RequestHandlerProxyConfigurationSaverXml configurationSaverXml = configuration.getRequestHandlerProxyConfigurationSaverXml();
        RequestHandlerProxyConfigurationSaverXml cloneOfConfigurationSaverXml = null;

        try {
            cloneOfConfigurationSaverXml = (RequestHandlerProxyConfigurationSaverXml)configurationSaverXml.clone();
        } catch(CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  "+cnse.getMessage());
        }

        cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
        // Unlike saveToDisk, this saver clone also writes the request mappings into its tree, so
        // the stylesheet has them to render.
        cloneOfConfigurationSaverXml.setSaveRequestMappingsAlso(true);

        //update values for the properties having new values if the 'configuration' private object

        try {
            cloneOfConfigurationSaverXml.save();
        } catch(Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  "+e.getMessage());
        }


        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("RequestHandlerProxyMappings.xsl");
        // The saved tree is turned into a string and passed through the mappings stylesheet with
        // the default parameters. A null result is replaced by a fixed error text.
        String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.nodeToString(cloneOfConfigurationSaverXml.getSavedElement()), stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if(result == null)
            result = "Error applying stylesheet.";

        return result;
    }


    /**
     *  Sends an error reply to client.
     */
    @Override
    public void sendErrorReplyToClient(int errorCode, String message, String messageKey) {
        // Every error reply from this handler uses the no-resources error stylesheet option.
        super.sendErrorReplyToClient(errorCode, message, messageKey, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
    }


    /**
     * Any failure reading the TARGET_KEEP_ALIVE option yields false, so target connections are
     * then not reused.
     */
    public boolean getTargetKeepAlive() {
        boolean result = false;
        try {
            result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
        } catch(Exception e) {}
        return result;

    }


}
