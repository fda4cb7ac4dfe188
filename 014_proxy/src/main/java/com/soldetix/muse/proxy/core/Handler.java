/*
 * Serves one accepted client connection from start to finish. run wraps the socket in a Client,
 * then loops: it reads a Request, hands it to the first RequestHandler that accepts it
 * (processRequest), and records statistics, access-log and usage-limit data. It repeats while
 * keep-alive, runnable and the proxy's alive state all allow. Exceptions are turned into HTTP
 * status codes and sent through errorWithException/error, which build an HttpError reply for the
 * client. sendResponse and the two copy methods stream reply bodies, optionally buffering them in
 * memory or a temporary file so Content-Length can be computed or the body gzipped. request,
 * reply, http, currentLength and the volatile flags are shared with the monitor thread, with the
 * input listener, and with clean/clean4WS called from other threads; close serializes teardown
 * through closeMutex.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.navigationmanager.NavigationSessionOptions;
import com.soldetix.muse.proxy.io.ByteArray;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.monitor.HandlersMonitor;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.InputStreamListener;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;
import com.soldetix.muse.proxy.util.limits.UsageLimitsRequestEvent;
import com.soldetix.muse.proxy.util.log.MuseProxyApacheFormatter;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

public class Handler implements Runnable, Cleanable, ObjectInfo {

    /**
     * Local address the connection was accepted on, set in the constructor only when a socket is
     * given; it is used in statistics events and object info.
     */
    String serverIP = null;
    String id = null; // for log/debug purposes
    /**
     * Grows through addHttpMessagePair; appendObjectInfo prints each stored request/reply pair.
     */
    Vector<HttpMessagePair> httpMessagesTrace = new Vector<HttpMessagePair>();
    Client client = null;
    Socket socket = null;
    Server server = null;

    Request request = null; // current request
    String requestedURL = null;
    Reply reply = null; // reply sent to the client
    HttpRelay http = null;
    Cache cache = null;
    /**
     * Starts at -1; copy and sendResponse reset it to 0 only when monitored. After each request, a
     * positive value replaces Content-Length in the reply used for the access log and usage
     * limits. getCurrentBytes reports values of 0 or less as 0.
     */
    int currentLength = -1; // bytes transfered from as far
    /**
     * Set only through setTotalBytes; getTotalBytes and getStatus treat values of 0 or less as
     * unknown.
     */
    int contentLength = -1; // total bytes = file size + header
    /**
     * Wall-clock time, shown as a date in appendObjectInfo; idle durations are measured from
     * lastNano instead, since nanoTime does not jump when the clock is changed.
     */
    long lastIdleTime = 0; // last time when idle (only I/O for client)
    long lastNano = 0; // last time when idle (also for I/O with the target)
    long lastResponseStartTime = 0;
    /**
     * A value of -1 means the current request is still being served; getProcessingTime relies on
     * this sentinel.
     */
    long lastResponseDuration = -1;
    double bytesPerSecond = 0; // bytes/second throughput from as far now
    /**
     * These fields are volatile because the monitor, ClientInputStreamListener and close read them
     * from threads other than the one running run.
     */
    volatile int requestsServed = 0;
    volatile boolean waitingNextClientRequest = false;
    volatile boolean readingRequest = false;
    /**
     * run compares the corrected exception message against this text to send a reply while logging
     * the stack trace only at debug level 8; it ends in a period, so getCorrectedErrorMessage
     * leaves it unchanged.
     */
    public static final String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

    /* flag for Monitor - true when a new request is successfully read and not yet reported
     * so as to differentiate from idle alive thread;
     */
    private boolean newRequestReported = false;

    /*flag for Monitor - true when both the request and response have been successfully
     * transmitted and not yet removed
     */
    private boolean requestServedReported = false;

    /**
     * Read only by forProxy, which answers false while this is null.
     */
    private RequestHandler requestHandler = null;
    /**
     * Copy of last processed request - needed because WebSocket function
     * of closing and forwarding TUNNEL clientRequest to handler
     */
    private Request wsRequest = null;
    /**
     * wsReply and wsOutbound are filled by clean4WS; when run finds request and reply both null
     * afterwards, it uses these for the access log and usage limits.
     */
    private Reply wsReply = null;
    private InetAddress wsOutbound = null;
    /**
     * close can be reached both from run's finally block and from clean on another thread; this
     * lock keeps the two teardowns from interleaving.
     */
    private Object closeMutex = new Object();

    /**
     * Package-private: the caller supplies the accepted socket, and run must then execute on a
     * worker thread. Both timestamps start now, so a handler that has not yet read anything shows
     * as idle from its creation.
     */
    Handler(Server server, Socket socket, Cache cache) {
        this.server = server;
        this.socket = socket;
        this.cache = cache;
        lastIdleTime = System.currentTimeMillis();
        lastNano = System.nanoTime();
        // The instance initializer for readTimeout (300000) runs before this line, so the
        // READ_TIMEOUT option overrides it.
        readTimeout = MuseProxy.getOptions().getInteger("READ_TIMEOUT");
        id = HandlersMonitor.generateUniqueID(this);
        // A null socket is tolerated here and leaves serverIP null; run and the socket-based
        // getters still require a socket.
        if (socket != null) {
            serverIP = socket.getLocalAddress().getHostAddress();
        }
    }

    /**
     * Closes the socket and all streams associated with the worker.
     */
    public void close() {
        // Each stream is closed in its own try block, so a failure on the client side still lets
        // the target relay be closed.
        synchronized (closeMutex) {
            try {
                if (client != null) {
                    // Evaluated before closing: a read in progress that is not the keep-alive wait
                    // means the client was sending a request when the connection ended, which the
                    // log line reports as a slow request.
                    boolean slow = isReadingRequest() && !isWaitingNextClientRequest();
                    // Listeners are detached first so byte counting does not fire on the closing
                    // stream.
                    client.removeCountingOutputStreamListeners();
                    try {
                        // Saved so getRemoteIP4DbgLog and getRemoteIP4StatLog can still name the
                        // end user once client is null.
                        lastKnownEndUserIP = client.getInetAddress().getHostAddress();
                    }//hide any potential exceptions
                    catch (Throwable e) {
                    }
                    client.close();
                    MuseProxy.log(4, this, "[connection.id=" + id + "] Closed connection structures with Client." + (slow ? " Request was sent too slowly (request timeout reached) from the ip: " + lastKnownEndUserIP + "." : ""));
                    // Clearing client stops later error replies (error checks client) and ends the
                    // run loop's keep-alive condition.
                    client = null;
                }
            } catch (Exception e) {
                MuseProxy.log(1, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
            }
            try {
                if (http != null) {
                    // Http is treated specially: its counting listeners are removed and
                    // reallyClose is used, so a persistent target connection is actually torn down
                    // instead of being kept for reuse.
                    if (http instanceof Http) {
                        ((Connection) http).removeCountingInputStreamListeners();
                        ((Http) http).reallyClose();
                    } else {
                        http.close();
                    }
                    MuseProxy.log(4, this, "[connection.id=" + id + "] Closed connection with Target.");
                    http = null;
                }
            } catch (Exception e) {
                MuseProxy.log(1, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Flushes the client output stream.
     */
    void flush() {
        // Flush failures are logged at level 1 and not rethrown.
        if (client != null) {
            try {
                client.getOutputStream().flush();
            } catch (IOException e) {
                MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
            }
        }
    }

    private volatile boolean runnable = false;

    /**
     * Reads and serves client requests for as long as the connection is kept alive.
     */
    public void run() {
        // Thread names carry the client address and connection id (from getRequestContext), so
        // they can be told apart in thread dumps.
        boolean keepAlive = false;
        Thread.currentThread().setName("Handler " + getRequestContext().toString());
        try {
            // If the Client cannot be built, the handler was never registered with the monitor, so
            // it only closes its structures and the raw socket and returns.
            client = new Client(socket);
            client.setTimeout(readTimeout);
            client.setLocalServerIpAddress(serverIP);
        } catch (IOException e) {
            MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
            close();
            try {
                socket.close();
            } catch (IOException ex) {
            }//doesn't matter
            return;
        }//catch

        requestsServed = 0;
        lastResponseStartTime = System.currentTimeMillis();

        //get client.keepAlive interval
        int keepAliveTimeout = MuseProxy.getMonitor().getClientKeepAliveInterval();
        try {
            // clean and clean4WS set runnable to false from outside; the loop checks it after each
            // request and error() stops writing once it is false.
            runnable = true;
            // Paired with unregister in the outer finally, which also runs on the early return
            // from the read-failure path.
            MuseProxy.getMonitor().register(this);
            boolean end = false;
            boolean firstRequest = true;
            readingRequest = false;
            while (!end) {
                // Per-request state is cleared at the top of each pass so the monitor and
                // getStatus see an idle handler until the next request is read.
                http = null;
                keepAlive = false;
                request = null;
                reply = null;
                lastIdleTime = System.currentTimeMillis();
                lastNano = System.nanoTime();
                // Setting both report flags and calling update tells the monitor this thread is
                // alive but idle, separate from one holding a freshly read request.
                requestServedReported = true;
                newRequestReported = true; //a request is reported
                MuseProxy.getMonitor().update(this);
                //new flag is set in order to differentiate whether the thread is only a
                //idle alive one or the request has been read.
                try {
                    waitingNextClientRequest = false;
                    // From the second pass on, the connection waits under the keep-alive timeout.
                    // The attached ClientInputStreamListener restores readTimeout as soon as the
                    // first byte arrives, so a slow request body is judged by the normal read
                    // timeout.
                    if (!firstRequest) {
                        if (client != null) //if not first request, then deregister response listener
                        {
                            client.removeCountingOutputStreamListeners();
                        }
                        waitingNextClientRequest = true;
                        client.addInputStreamListener(new ClientInputStreamListener());
                        try {
                            client.setTimeout(keepAliveTimeout);
                        } catch (Exception ex) {
                            MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(ex));
                        }
                    } else {
                        firstRequest = false;
                    }
                    // readingRequest brackets only the blocking read; close uses it together with
                    // waitingNextClientRequest to recognize a request that arrived too slowly.
                    readingRequest = true;
                    request = client.read();
                    readingRequest = false;
                    // Statistics event 210 marks a successfully read request, tagged with the
                    // local server IP and the client address.
                    MuseProxy.getStatistics().log(200, this, "210", id, getServerIP(), getRemoteIP4StatLog());
                    waitingNextClientRequest = false;
                } catch (Throwable th) {
                    readingRequest = false;
                    if (MuseProxy.isAlive()) {
                        if (th instanceof SocketTimeoutException) {
                            if (!waitingNextClientRequest) {
                                String messageKey = "CLIENT_TIMED_OUT";
                                String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));
                                if (message == null) {
                                    message = Constants.getProperty("PRODUCT_NAME") + " timed out while waiting for a request.";
                                }
                                error(408, message, messageKey);
                                MuseProxy.log(1, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + MuseProxyServerUtils.getStackTrace(th));
                            }
                        } else if (th instanceof IOException) {
                            if (!waitingNextClientRequest) {
                                String exceptionErrorMessage = getCorrectedErrorMessage(th);
                                if (th instanceof PeerCloseException) {
                                    MuseProxy.log(4, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + exceptionErrorMessage);
                                } else if (th instanceof SSLException || th instanceof SocketException) {
                                    // runnable is false only after clean/clean4WS, so the extra
                                    // note explains that the proxy itself closed the socket.
                                    MuseProxy.log(2, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + exceptionErrorMessage + (runnable ? "" : " Most probably triggered by " + Constants.getProperty("PRODUCT_NAME") + " having to close the connection.") + MuseProxy.getLog().newLine() + MuseProxyServerUtils.getStackTrace(th));
                                } else {
                                    errorWithException(400, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, null, null, null, false);
                                    MuseProxy.log(2, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + exceptionErrorMessage);
                                }
                            }
                        } else {
                            String exceptionErrorMessage = getCorrectedErrorMessage(th);
                            errorWithException(500, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, null, null, null, false);
                            MuseProxy.log(1, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + MuseProxyServerUtils.getStackTrace(th));
                        }
                    }
                    // Both report flags are cleared before returning so the monitor stops counting
                    // this connection; the outer finally then unregisters it and closes.
                    newRequestReported = false;
                    requestServedReported = false;
                    MuseProxy.getMonitor().update(this);
                    return;
                } finally {
                    // Cleared on every path, so a stale flag cannot make close report a slow
                    // request.
                    waitingNextClientRequest = false;
                    readingRequest = false;
                }
                // The duration is reset to -1 so getProcessingTime shows this request as in
                // progress until it finishes.
                lastResponseStartTime = System.currentTimeMillis();
                lastResponseDuration = -1;
                request.setHandler(this);
                // The logging level is a bit mask; bit 8 enables full request and reply dumps, and
                // the check avoids building request.toString() otherwise.
                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                    MuseProxy.log(8, this, "[connection.id=" + id + "] READ REQUEST FROM CLIENT " + System.getProperty("line.separator") + request.toString());
                }
                // A CONNECT request is labelled as an HTTP tunnel in the debug log.
                String tunnelNote = "CONNECT".equals(request.getCommand()) ? " HTTP tunnel " : " ";
                MuseProxy.log(4, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " Received" + tunnelNote + "request for: \"" + request.getURL() + "\".");
                requestedURL = request.getURL();
                // Clearing this flag after a successful read tells the monitor that the request is
                // now active rather than newly arrived.
                newRequestReported = false;
                MuseProxy.getMonitor().update(this);
                MuseProxyStatistics museProxyStatistics = MuseProxy.getStatistics();
                if (museProxyStatistics != null) {
                    String serverIP = getServerIP();
                    // Event 211 records the number of active requests on this server IP, the
                    // initial request size and the escaped URL.
                    long activeRequestsNumberForLog = museProxyStatistics.getServerIPsStatistics().getActiveRequestsNr(serverIP);
                    MuseProxy.getStatistics().log(200, this, "211", id, "" + activeRequestsNumberForLog, "" + request.getInitialSize(), MuseProxy.getStatistics().escapeStringForStatisticsLog(request.getURL()));
                }
                // Collects a label such as HTTP_UNAVAILABLE plus the corrected message for
                // statistics event 290; it stays empty on success.
                StringBuilder errorMessageBuilder = new StringBuilder();
                boolean requestProcessedWithError = false;
                InetAddress outbound = null;
                try {
                    // Keep-alive comes from the RequestHandler that served the request; it stays
                    // false when a throw skips the assignment or no handler matched.
                    keepAlive = processRequest();
                } catch (Throwable th) {
                    requestProcessedWithError = true;
                    Throwable actualThrowable = null;
                    String displayStylesheetLocation = null;
                    Map<String, String> customParameters = null;
                    // This wrapper carries a stylesheet location and parameters for the error
                    // page; the wrapped throwable decides the status code.
                    if (th instanceof ExceptionWithDisplayStylesheet) {
                        actualThrowable = ((ExceptionWithDisplayStylesheet) th).getThrowable();
                        displayStylesheetLocation = ((ExceptionWithDisplayStylesheet) th).getStylesheetLocation();
                        customParameters = ((ExceptionWithDisplayStylesheet) th).getCustomParameters();
                    } else {
                        actualThrowable = th;
                    }
                    // ConnectException and UnknownHostException are both IOExceptions, so they
                    // must be tested before the generic IOException branch; otherwise they would
                    // be answered with 504 instead of 503.
                    if (actualThrowable instanceof ConnectException) {
                        int errorCode = 503;
                        String errorCodeLabel = "HTTP_UNAVAILABLE";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    } else if (actualThrowable instanceof UnknownHostException) {
                        int errorCode = 503;
                        String errorCodeLabel = "HTTP_UNAVAILABLE";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    } else if (actualThrowable instanceof IOException) {
                        int errorCode = 504;
                        String errorCodeLabel = "HTTP_GATEWAY_TIMEOUT";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        if (exceptionErrorMessage == null) {
                            error(errorCode, null, null, null, displayStylesheetLocation, customParameters, null, false);
                            MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        } else if (exceptionErrorMessage.equals(CLIENT_ABORTED_CONNECTION)) {
                            errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                            if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                                MuseProxy.log(8, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                            }
                        } else if (exceptionErrorMessage.indexOf("Broken pipe") == -1) {
                            errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                            MuseProxy.log(1, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        }
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    } else if (actualThrowable instanceof InterruptedException) {
                        int errorCode = 500;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    } else if (actualThrowable instanceof FilterException) {
                        int errorCode = 500;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    } else if (actualThrowable instanceof ServerBusyException) {
                        // reply HTTP Service Unavailable (503)
                        int errorCode = 503;
                        String errorCodeLabel = "HTTP_UNAVAILABLE";

                        // Skipping the bytes already buffered keeps leftover request data from
                        // being read as a following request; only what available() reports is
                        // discarded.
                        try {
                            // discard any input still pending on the socket
                            InputStream is = socket.getInputStream();
                            int available = is.available();
                            is.skip(available);

                            String newErrorMessage = ((ServerBusyException) actualThrowable).getMessage();
                            String messageKey = ((ServerBusyException) actualThrowable).getMessageKey();
                            // With no message in the exception, the SERVER_BUSY_EXCEPTION bundle
                            // text is used, and if that is missing too, a built-in English
                            // sentence naming the product and platform.
                            if (newErrorMessage == null) {
                                messageKey = "SERVER_BUSY_EXCEPTION";
                                newErrorMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
                                if (newErrorMessage == null) {
                                    newErrorMessage = Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. Please try again later. "
                                            + "Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator in order to increase the maximum number of simultaneous connections allowed.";
                                }
                            }
                            error(errorCode, newErrorMessage, messageKey, null, displayStylesheetLocation, customParameters, null, true);
                            errorMessageBuilder.append(errorCodeLabel);
                            if (newErrorMessage != null) {
                                errorMessageBuilder.append(": ").append(newErrorMessage);
                            }
                            // make it close the socket after this reply
                            keepAlive = false;
                        } catch (IOException e) {
                            MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
                        }
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                    } else {
                        int errorCode = 500;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        error(errorCode, null, null, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ").append(exceptionErrorMessage);
                        }
                    }
                } finally {
                    // Runs on success and failure, so the target relay is released before the next
                    // request reuses this handler.
                    try {
                        if (http != null) {
                            // The relay's source address is captured before closing, for the
                            // access log's OutAddr attribute.
                            outbound = http.getSource();
                            if (http instanceof Http) {
                                // After an error the target connection is always torn down with
                                // reallyClose, so a half-read reply is never reused.
                                if (requestProcessedWithError) // abort HTTP connection
                                {
                                    ((Http) http).reallyClose();
                                } else {
                                    // Only logs when the relay's owner is a different Handler; the
                                    // relay is handled the same way either way.
                                    Object o = ((Http) http).getOwner();
                                    if (this != o) {
                                        if (o instanceof Handler) {
                                            MuseProxy.log(1, this, "[connection.id=" + id + "] HttpRelay owner conflict. Owner " + this + " has HttpRelay which referrers to another owner: " + o);
                                        }
                                    } //if
                                    /* The Http can only be closed if it will not be reused for a persistent connection.
                                     */
                                    if (((Http) http).checkPersistentClosable(this)) {
                                        // A persistent Http is closed only when
                                        // checkPersistentClosable allows it or when it is not
                                        // persistent; otherwise it is left open for reuse.
                                        http.close();
                                    } else if (!((Http) http).isPersistent()) {
                                        http.close();
                                    }
                                }
                            } else {
                                http.close();
                            }
                            http = null;
                        }
                    } catch (Exception e) {
                        MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
                    }
                }
                // Guarantees that statistics show a label whenever the error flag is true, even if
                // the matching branch added nothing.
                if (requestProcessedWithError && errorMessageBuilder.length() == 0) {
                    errorMessageBuilder.append("HTTP_INTERNAL_ERROR");
                }
                // Event 290 records bytes sent to the client (0 when no reply exists), the error
                // flag and the error label.
                long clientBytesOut = reply != null ? reply.getFinalSize() : 0;
                MuseProxy.getStatistics().log(200, this, "290", id, "" + clientBytesOut, "" + requestProcessedWithError, errorMessageBuilder.toString());
                MuseProxy.log(4, this, "[connection.id=" + id + "] Finished serving response to the Client.");
                long lastResponseEndTime = System.currentTimeMillis();
                lastResponseDuration = lastResponseEndTime - lastResponseStartTime;
                Request localRequest = request;
                Reply localReply = reply;
                // After clean4WS has stashed a WebSocket exchange, request and reply are null
                // here, so the saved pair is logged in their place.
                if (request == null && reply == null && wsRequest != null && wsReply != null) {
                    localRequest = wsRequest;
                    localReply = wsReply;
                }
                if ((localRequest != null) && (localReply != null)) {
                    // The Content-Length written to the logs is the number of bytes actually
                    // counted. For example, a reply that announced 10000 bytes but transferred
                    // 4096 is logged as 4096.
                    if ((reply != null) && (currentLength > 0)) {
                        reply.setHeaderField("Content-Length", currentLength);
                    } else if (currentLength > 0) {
                        localReply.setHeaderField("Content-Length", currentLength);
                    }
                    // For a WebSocket exchange without counted bytes, the length is the reply's
                    // final size minus the header length stored under WSHL; a final size of 5000
                    // with WSHL 300 gives 4700.
                    if (currentLength <= 0 && isHandlingWebSocket(localRequest, localReply)) {
                        Long headerSize = (Long) localReply.getAttribute("WSHL");
                        if (headerSize != null) {
                            localReply.setHeaderField("Content-Length", Long.toString(localReply.getFinalSize() - headerSize));
                        }
                    }
                    // The Apache-style formatter is used once initialized. Otherwise a plain line
                    // is written: client IP, local server IP, request line, status and length,
                    // with 0 when Content-Length is missing or not numeric.
                    if (MuseProxy.getAccessLog() != null) {
                        MuseProxyApacheFormatter museProxyApacheFormatter = MuseProxy.getMuseProxyApacheFormatter();
                        if (museProxyApacheFormatter != null && museProxyApacheFormatter.isInitialized()) {
                            try {
                                if (outbound != null) {
                                    localRequest.setAttribute("OutAddr", outbound);
                                } else if (wsOutbound != null) {
                                    localRequest.setAttribute("OutAddr", wsOutbound);
                                }
                                String message = museProxyApacheFormatter.format(localRequest, localReply, lastResponseDuration);
                                MuseProxy.getAccessLog().log(4, message);
                            } catch (Throwable th) {
                                MuseProxy.log(1, this, "[connection.id=" + id + "] Exception while preparing access log entry: " + MuseProxyServerUtils.getStackTrace(th));
                            }
                        } else {
                            StringBuffer buf = new StringBuffer();
                            buf.append(localRequest.getClient().getInetAddress().getHostAddress());
                            buf.append(" ");
                            buf.append(localRequest.getLocalServerIpAddress().getHostAddress());
                            buf.append(" \"").append(localRequest.getRequest()).append("\" ");
                            buf.append(localReply.getStatusCode());
                            buf.append(" ");
                            int lenght = 0;
                            try {
                                // Integer.parseInt throws NumberFormatException for a null header
                                // as well, so a missing Content-Length also yields 0.
                                lenght = Integer.parseInt(localReply.getHeaderField("Content-Length"));
                            } catch (NumberFormatException e) {
                            }
                            buf.append(lenght);
                            MuseProxy.getAccessLog().log(4, "", "connection.id=" + getId() + " " + buf);
                        }
                    }
                    // Usage is counted only when rules exist and the reply was not marked with the
                    // BAN attribute.
                    UsageLimitsManager usageLimitsManager = MuseProxy.getUsageLimitsManager();
                    if (usageLimitsManager != null && !usageLimitsManager.getRules().isEmpty() && localReply.getAttribute("BAN") == null) {
                        String logUserID = null;
                        String sourceID = null;
                        String webContextIdentifier = null;
                        ClientSession clientSession = localRequest.getSession();
                        if (clientSession != null) {
                            String navSessionID = localRequest.getNavigationSessionID();
                            // The navigation session id falls back to the MNM_SESSION_KEYWORD
                            // request attribute; without either, no user or application is
                            // resolved and nothing is ingested.
                            if (navSessionID == null) {
                                navSessionID = (String) localRequest.getAttribute("MNM_SESSION_KEYWORD");
                            }
                            if (navSessionID != null) {
                                logUserID = clientSession.getUserID(navSessionID);
                            }
                            if (navSessionID != null) {
                                webContextIdentifier = clientSession.getApplicationID(navSessionID);
                            }
                        }
                        // An event needs a real user (not "N/A"), an application id and the
                        // navigation session's SOURCE_ID property; it counts one request plus the
                        // Content-Length bytes, or 0 bytes when that header is not numeric.
                        if (logUserID != null && !logUserID.equals("N/A") && webContextIdentifier != null) {
                            NavigationSession navigationSession = localRequest.getNavigationSession();
                            if (navigationSession != null) {
                                sourceID = (String) navigationSession.getProperty("SOURCE_ID", false);
                            }
                            if (sourceID != null) {
                                int transferredBytes;
                                try {
                                    transferredBytes = Integer.parseInt(localReply.getHeaderField("Content-Length"));
                                } catch (NumberFormatException e) {
                                    transferredBytes = 0;
                                }
                                usageLimitsManager.ingest(new UsageLimitsRequestEvent(webContextIdentifier, sourceID, logUserID, 1, transferredBytes));
                            }
                        }
                    }
                }
                // Counted after every request that was read, including ones answered with an
                // error.
                requestsServed++;
                requestServedReported = false;
                MuseProxy.getMonitor().update(this);
                // Listeners are detached so byte counting from this request does not carry into
                // the idle wait for the next one.
                if (http != null && http instanceof Connection) {
                    ((Connection) http).removeCountingInputStreamListeners();
                }
                if (client != null) //deregister response listener
                {
                    client.removeCountingOutputStreamListeners();
                }
                File tf = null;
                // The temporary file holding posted data is deleted once the request is done;
                // clearing request keeps the outer finally from deleting it again.
                if ((request != null) && (tf = request.getTemporaryFilePostData()) != null) {
                    tf.delete();
                    request = null;
                }
                //if the socket is still alive, then try to read again.
                end = !((keepAlive && runnable) && (client != null) && MuseProxy.isAlive());
            }
        } finally {
            //close connection
            lastResponseDuration = System.currentTimeMillis() - lastResponseStartTime;
            // Cleanup here also covers the early return and any unexpected throw. Failures are
            // ignored so that unregister and close are still reached.
            File tf = null;
            try {
                if ((request != null) && (tf = request.getTemporaryFilePostData()) != null) {
                    tf.delete();
                    request = null;
                }
            } catch (Exception ex) {
            }//doesn't matter
            try {
                MuseProxy.getMonitor().unregister(this);
            } catch (Exception ex) {
            }//doesn't matter
            close();
        }
    }//run

    /**
     * Tries to find an available RequestHandler able to properly handle the current request.
     */
    boolean processRequest() throws Exception {
        // Handlers are tried in the order the manager returns them, and the first whose
        // canHandleRequest accepts the request wins. With no match, false is returned and nothing
        // is written to the client here.
        Vector<RequestHandler> availableRequestHandlers = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();
        for (RequestHandler currentRequestHandler : availableRequestHandlers) {
            if (currentRequestHandler.canHandleRequest(request)) {
                // Statistics event 213 records which handler type took the request.
                MuseProxy.getStatistics().log(200, this, "213", getId(), currentRequestHandler.getType().getIdentifier());
                MuseProxy.log(4, this, "[connection.id=" + id + "] [RequestHandler.id=" + currentRequestHandler.getType().getIdentifier() + "] Assigned RequestHandler to handle the request.");
                currentRequestHandler.handleRequest(this, request);
                // The handler reports keep-alive only after handleRequest has finished, so a throw
                // from handleRequest skips this return and goes to run's error mapping.
                return currentRequestHandler.getKeepAlive();
            }//end if
        }//for : every RequestHandler
        return false;
    }//processRequest

    /**
     * Gets the total request bytes
     *
     * @return total number of bytes including the header
     */
    public int getTotalBytes() {
        // An unknown or unset size (0 or less) is reported as 0.
        return contentLength > 0 ? contentLength : 0;
    }

    /**
     * Sets the file size
     *
     * @param contentLength file size
     */
    public void setTotalBytes(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Gets the current byte number
     *
     * @return current number of bytes
     */
    int getCurrentBytes() {
        return currentLength > 0 ? currentLength : 0;
    }

    /**
     * Sends an error reply back to the client
     *
     * @param errorCode error number
     * @param message error message
     * @param messageKey key from bundle
     * @param log whether the message is also logged
     */
    public void error(int errorCode, String message, String messageKey, boolean log) {
        // Sends an error page with no redirect, stylesheet, custom parameters or explicit headers;
        // the log flag is passed through.
        error(errorCode, message, messageKey, null, null, null, null, log);
    }

    /**
     * Sends an error reply back to the client
     *
     * @param errorCode error number
     * @param message error message
     * @param messageKey key from bundle
     */
    public void error(int errorCode, String message, String messageKey) {
        // Same as the four-argument form, with logging always on.
        error(errorCode, message, messageKey, null, null, null, null, true);
    }

    /**
     * A non-empty exception message is inserted into the bundle text for messageKey (default
     * HANDLER_ERROR_REASON) together with the product name; otherwise the HANDLER_ERROR text is
     * used. If the bundle lookup yields null, error() falls back to its built-in sentence.
     */
    public void errorWithException(int errorCode, String exceptionErrorMessage, String messageKey, String redirectURL, String displayStylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers, boolean log) {
        String message = null;
        if (exceptionErrorMessage != null && !exceptionErrorMessage.isEmpty()) {
            if (messageKey == null) {
                messageKey = "HANDLER_ERROR_REASON";
            }
            message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), exceptionErrorMessage);
        } else {
            messageKey = "HANDLER_ERROR";
            message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));
        }
        error(errorCode, message, messageKey, redirectURL, displayStylesheetLocation, customParameters, headers, log);
    }

    /**
     * Builds an HttpError reply and writes it to the client. Nothing is sent after close has
     * cleared client or after clean has cleared runnable.
     */
    public void error(int errorCode, String message, String messageKey, String redirectURL, String displayStylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers, boolean log) {
        if ((client != null) && (runnable)) { // check if disconnected
            // A missing message is replaced by the HANDLER_ERROR bundle text, or a fixed English
            // sentence if the bundle has none; the key is switched to match.
            if (message == null) {
                messageKey = "HANDLER_ERROR";
                message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));
                if (message == null) {
                    message = Constants.getProperty("PRODUCT_NAME") + " has encountered an error which prevented it from fulfilling the request.";
                }
            }
            if (log) {
                MuseProxy.log(1, this, "[connection.id=" + id + "] " + message);
            }
            // Values below 100 are not valid HTTP status codes, so they become 400; for example,
            // error(0, ...) sends a 400 page.
            if (errorCode < 100) {
                errorCode = 400;
            }
            HttpError error = null;
            // An empty stylesheet location counts as none, and the plain HttpError form is used.
            if (displayStylesheetLocation == null || displayStylesheetLocation.length() == 0) {
                error = new HttpError(id, errorCode, message);
            } else {
                error = new HttpError(id, errorCode, message, displayStylesheetLocation);
            }
            if (messageKey != null) {
                error.setErrorMessageKey(messageKey);
            }
            if (redirectURL != null) {
                error.setErrorRedirectURL(redirectURL);
            }
            if (customParameters != null) {
                for (String customParameterName : customParameters.keySet()) {
                    error.addCustomParameter(customParameterName, customParameters.get(customParameterName));
                }
            }
            // Headers are added after initHttpErrorReply, so they are set on the reply it builds.
            error.initHttpErrorReply();
            // Explicit headers take the place of the CUSTOM_HTTP_HEADERS option. Pairs from the
            // option are applied only when the key is not blank and the value is not null.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    error.getReply().setHeaderField(key, value);
                }
            } else {
                // The Public web context stores the headers as a processor that hands each pair on.
                Consumer<Consumer<Pair<String, String>>> customHeaders = (Consumer<Consumer<Pair<String, String>>>) MuseProxy.getOptions().get("CUSTOM_HTTP_HEADERS");
                Reply errorReply = error.getReply();
                if (customHeaders != null) {
                    customHeaders.accept(pair -> {
                        if (pair.key != null && pair.key.trim().length() > 0 && pair.value != null) {
                            errorReply.setHeaderField(pair.key, pair.value);
                        }
                    });
                }
            }
            try {
                // Write failures are logged with the message that could not be delivered and are
                // not rethrown, so the caller's error path continues.
                error.writeToClient(client);
            } catch (Exception ex) {
                MuseProxy.log(1, this, "[connection.id=" + id + "] " + getRemoteIP4DbgLog() + " Failed sending the following message to Client: " + message + MuseProxy.getLog().newLine() + MuseProxyServerUtils.getStackTrace(ex));
            }
        }
    }

    /**
     * Copies the specified InputStream into the specified OutputStream up to the specified length
     * (-1 for no limit).
     *
     * @param in specified InputStream
     * @param out specified OutputStream
     * @param length up to the specified length
     * @throws IOException if an I/O error occurs
     */
    public void copy(InputStream in, OutputStream out, int length, boolean monitored) throws IOException {
        // length -1 copies until end of stream; a positive length stops after that many bytes, or
        // earlier if the stream ends; 0 copies nothing and does not touch the counters.
        if (length == 0) {
            return;
        }//end if
        // Copies larger than 80 KB use a 16 KB buffer and others 8 KB. -1 counts as small, so an
        // unbounded copy uses 8 KB.
        byte[] buffer = new byte[(length > 80 * 1024 ? 16 * 1024 : 8 * 1024)];
        long start = System.currentTimeMillis();
        long now = 0;
        long then = start;
        bytesPerSecond = 0;
        if (monitored) {
            currentLength = 0;
        }
        while (true) {
            // Each read is limited to what remains; with 20000 bytes and an 8192-byte buffer, the
            // reads ask for 8192, 8192 and then 3616.
            int n = (length > 0 ? Math.min(length, buffer.length) : buffer.length);
            n = in.read(buffer, 0, n);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            // Every chunk is flushed at once, so the client receives data as it arrives; the
            // periodic flush below only repeats this.
            out.flush();
            if (monitored) {
                currentLength += n;
                MuseProxy.getMonitor().update(this);
            }//end monitored
            now = System.currentTimeMillis();
            // Throughput is currentLength over elapsed seconds; 40960 bytes after 2000 ms gives
            // 20480 bytes per second. Since currentLength is reset only when monitored, an
            // unmonitored copy divides the earlier value.
            if (now > start) {
                bytesPerSecond = currentLength / (((double) (now - start)) / 1000);
            }//end bytesPerSecond
            if (now - then > 1000) {
                out.flush();
            }//end regularFlush
            if (length != -1) {
                length -= n;
                if (length == 0) {
                    break;
                }//end if
            }//end length
            then = now;
        }//while(true)
        out.flush();
        buffer = null;
    }//copy

    /**
     * Copies the specified InputStream into the specified OutputStream up to the specified length
     * (-1 for no limit).
     *
     * @param in specified InputStream
     * @param out1 specified OutputStream
     * @param out2 specified OutputStream
     * @param length up to the specified length
     * @throws IOException if an I/O error occurs
     */
    void copy(InputStream in, OutputStream out1, OutputStream out2, int length, boolean monitored) throws IOException {
        // Two-destination version: the same bytes go to out1 and out2 in order, with a fixed 8 KB
        // buffer. Flushing happens only when more than a second has passed since the last chunk,
        // and again at the end.
        if (length == 0) {
            return;
        }//end if
        byte[] buffer = new byte[8 * 1024];
        long start = System.currentTimeMillis();
        long now = 0;
        long then = start;
        bytesPerSecond = 0;
        if (monitored) {
            currentLength = 0;
        }//end monitor
        while (true) {
            // The current thread must be a ReusableThread, since it is cast without a check. Once
            // it is no longer alive, the copy aborts with an IOException instead of reading
            // further.
            if (((ReusableThread) Thread.currentThread()).isAlive()) {
                int n = (length > 0 ? Math.min(length, buffer.length) : buffer.length);
                n = in.read(buffer, 0, n);
                if (n < 0) {
                    break;
                }
                out1.write(buffer, 0, n);
                out2.write(buffer, 0, n);
                if (monitored) {
                    currentLength += n;
                    MuseProxy.getMonitor().update(this);
                }//end monitored
                now = System.currentTimeMillis();
                if (now > start) {
                    bytesPerSecond = currentLength / (((double) (now - start)) / 1000);
                }//end bytesPerSecond
                if (now - then > 1000) {
                    out1.flush();
                    out2.flush();
                }//end regularFlush
                if (length != -1) {
                    length -= n;
                    if (length == 0) {
                        break;
                    }//end if
                }//end length
            } else {
                throw new IOException("Thread should die ...");
            }//end status
            then = now;
        }//while(true)
        out1.flush();
        out2.flush();
        buffer = null;
    }//copy

    /**
     * Sends the response to the client, without a reply hook.
     */
    public void sendResponse(InputObjectStream in, OutputStream out, boolean monitored) throws IOException {
        // Discards the keep-alive value that a reply hook could return, since none is given.
        sendResponse(in, out, monitored, null);
    }

    /**
     * Sends the response to the client
     *
     *
     * @return KeepAlive request could be set to true by response listener if needed.
     */
    public Boolean sendResponse(InputObjectStream in, OutputStream out, boolean monitored, Function<Reply, Boolean> replyHook) throws IOException {
        // Returns null unless replyHook ran; the hook's Boolean is passed back so the caller can
        // override keep-alive.
        Boolean specialKeepAlive = null; //the request can be set to KeepAlive (possibly overriding client/server request directives).
        OutputStream destination = out;
        OutputStream under = null;
        File underF = null;
        boolean usedBuffer = false;
        boolean gzip = false;
        BufferedInputStream bis = null;
        boolean underClosed = false;
        long after = -1;
        try {
            // Gzip is chosen only when the navigation session options enable content encoding and
            // Accept-Encoding has a comma-separated token equal to "gzip", ignoring case. Tokens
            // are not trimmed, so "gzip, deflate" matches while "deflate, gzip" ( token " gzip")
            // and "gzip;q=1" do not.
            if (request != null) {
                NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions) MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");
                if (navigationSessionOptions != null && Boolean.valueOf(navigationSessionOptions.isUseContentEncoding())) {
                    String ae = request.getHeaderField("Accept-Encoding");
                    if (ae != null) {
                        StringTokenizer strTok = new StringTokenizer(ae, ",");
                        while (strTok.hasMoreTokens()) {
                            if (strTok.nextToken().equalsIgnoreCase("gzip")) {
                                gzip = true;
                                break;
                            }//end if
                        }//while
                    }
                }
                if (navigationSessionOptions != null) {
                    // A threshold of -1 (or no options) keeps buffering in memory; otherwise it is
                    // the size in bytes above which a temporary file is used.
                    after = navigationSessionOptions.getUseTmpFileStreamAfter();
                }
            }//end if
            long start = System.currentTimeMillis();
            long now = 0;
            long then = start;
            bytesPerSecond = 0;
            if (monitored) {
                currentLength = 0;
            }//end monitored
            // The first body object is read before the header is written, and the loop below
            // starts from it.
            Object obj = in.read();
            String contentLength = reply.getHeaderField("Content-Length");
            // A reply the target already encoded is passed through as is, without gzip.
            if (gzip && reply != null) {
                if (reply.getHeaderField("Content-Encoding") != null) {
                    gzip = false;
                }
            }
            // Buffering is used when gzip is on, since the size changes, or when the KEEP_ALIVE
            // option is set and the reply has no Content-Length, so a length can be computed and
            // sent. Otherwise the header goes out at once and the body streams through.
            if ((MuseProxy.getOptions().getBoolean("KEEP_ALIVE") && (contentLength == null || contentLength.length() == 0)) || gzip == true) {
                // With a threshold set, a missing length or a non-numeric one selects a temporary
                // file. A numeric length is compared with the threshold; with a threshold of
                // 1048576, a length of 2000000 goes to a file and 500 stays in memory.
                boolean useTmp = (after > -1) && (contentLength == null || contentLength.length() == 0);
                if (!useTmp && after > -1) {
                    try {
                        useTmp = Long.parseLong(contentLength) > after;
                    } catch (Exception ex) {
                        useTmp = true;
                    }//we'll use tmp in this case
                }
                if (useTmp) {
                    try {
                        underF = File.createTempFile("_rwpStream", null, new File((String) MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));
                        under = new BufferedOutputStream(new FileOutputStream(underF));
                    } catch (Throwable ex) {
                        under = new CustomByteArrayOutputStream(8 * 1024);
                        underF = null;
                    }
                } else {
                    under = new CustomByteArrayOutputStream(8 * 1024);
                    underF = null;
                }//use byte buffer
                if (gzip) {
                    destination = new GZIPOutputStream(under);
                } else {
                    destination = under;
                }//use gzip
                usedBuffer = true;
            } else {
                // On the direct path the hook runs only when Content-Length parses as a number; a
                // bad value skips the hook, and the header is still written.
                if (replyHook != null && contentLength != null && contentLength.length() > 0) {
                    try {
                        Long.parseLong(contentLength);
                        //Set back the result of this hook:
                        specialKeepAlive = replyHook.apply(reply);
                    } catch (NumberFormatException e) {
                    }
                }//end if
                //Write the header, if there has been one
                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                    MuseProxy.log(8, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());
                }
                client.write(reply);
            }
            while (obj != null) {
                // Only ByteArray chunks are written; any other object is logged at level 2 and
                // dropped.
                if (obj instanceof ByteArray) {
                    ByteArray bytes = (ByteArray) obj;
                    bytes.writeTo(destination);
                    // While buffering, nothing reaches the client yet, so counting and monitor
                    // updates wait for the final copy, which counts the bytes as they are sent.
                    if (!usedBuffer) {
                        currentLength += bytes.length();
                    }//end no gzip && no buffer
                } else {
                    MuseProxy.log(2, this, "Unknown object: " + obj.toString());
                }//end else ... other object
                if (monitored && !usedBuffer) {
                    MuseProxy.getMonitor().update(this);
                    Thread.yield();
                    //only update handler status if not buffering it to memory
                }
                now = System.currentTimeMillis();
                if (!usedBuffer && now > start) {
                    bytesPerSecond = currentLength / (((double) (now - start)) / 1000);
                }//end bytesPerSecond
                if (now - then > 1000) {
                    destination.flush();
                }//end regularFlush
                then = now;
                obj = in.read();
            }//end while
            destination.flush();
            // finish writes the gzip trailer into the buffer before its size is measured for
            // Content-Length.
            if (gzip && usedBuffer) {
                ((GZIPOutputStream) destination).finish();
            }//
            if (usedBuffer) {
                // In-memory case: Content-Length is set from the buffered size. Then the hook may
                // change the reply, Content-Encoding is added for gzip, the header is sent, and
                // exactly that many bytes are copied to the client.
                if (underF == null) {
                    CustomByteArrayOutputStream buffer = (CustomByteArrayOutputStream) under;
                    int length = buffer.size();
                    reply.setHeaderField("Content-Length", length);
                    if (replyHook != null) {
                        specialKeepAlive = replyHook.apply(reply);
                        //Set back, as possibly changed the Content-Length and might have modified some
                    }
                    if (gzip) {
                        reply.setHeaderField("Content-Encoding", "gzip");
                    }
                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                        MuseProxy.log(8, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());
                    }
                    client.write(reply);
                    copy(new ByteArrayInputStream(buffer.getBuffer()), out, length, monitored);
                } else {
                    // The file stream is closed first so buffered bytes reach disk before
                    // underF.length() is read as the body size.
                    under.close();
                    underClosed = true;
                    int length = (int) underF.length();
                    reply.setHeaderField("Content-Length", length);
                    if (replyHook != null) {
                        specialKeepAlive = replyHook.apply(reply);
                        //Set back, as possibly changed the Content-Length and might have modified some
                    }
                    if (gzip) {
                        reply.setHeaderField("Content-Encoding", "gzip");
                    }
                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
                        MuseProxy.log(8, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());
                    }
                    client.write(reply);
                    bis = new BufferedInputStream(new FileInputStream(underF));
                    copy(bis, out, (int) length, monitored);
                }
            }
        } finally {
            //properly clean up resources if we use temporaries.
            if (underF != null) {
                // The temporary file is always deleted, and its streams are closed first, even
                // when sending failed part way.
                try {
                    if (!underClosed) {
                        under.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception ex) {
                    MuseProxy.log(2, this, "[connection.id=" + id + "] Exception while closing temporary streams: " + MuseProxyServerUtils.getStackTrace(ex));
                }
                underF.delete();
            }
        }
        return specialKeepAlive;
    }//sendResponse

    /**
     * Returns the source string.
     *
     * @return Source string
     */
    public String getSource() {
        // When the client reports an end-user IP, the client's address is used, with its port only
        // when endUserPort is known; otherwise the raw socket peer is given as ip:port.
        if (client != null && client.endUserIP != null) {
            if (client.endUserPort != -1) {
                return client.getInetAddress().getHostAddress() + ":" + client.endUserPort;
            } else {
                return client.getInetAddress().getHostAddress();
            }
        } else {
            return getSourceIP() + ":" + getSourcePort();
        }
    }

    /**
     * Fallback order: the live client's address, then the address saved by close, then the socket
     * peer, which is empty if it cannot be read.
     */
    private String getRemoteIP4DbgLog() {
        //try actual client socket if still available
        if (client != null) {
            try {
                return "[client.ip=" + client.getInetAddress().getHostAddress() + "]";
            } catch (Exception ex) {
            }//doesn't matter
        }
        //try last known end user ip
        String tmpIP = lastKnownEndUserIP;
        if (tmpIP != null) {
            return "[client.ip=" + tmpIP + "]";
        }
        //neither from client, nor extracted from x-forwarded headers, try the socket itself
        //as last resort, we don't really have any idea
        return "[tcpPeer.ip=" + getSourceIPProtection() + "]";
    }//getRemoteIP4DbgLog

    /**
     * Same fallback as getRemoteIP4DbgLog, but returns the bare address for statistics fields.
     */
    private String getRemoteIP4StatLog() {
        //try actual client socket if still available
        if (client != null) {
            try {
                return client.getInetAddress().getHostAddress();
            } catch (Exception ex) {
            }//doesn't matter
        }
        //try last known end user ip
        String tmpIP = lastKnownEndUserIP;
        if (tmpIP != null) {
            return tmpIP;
        }
        //neither from client, nor extracted from x-forwarded headers, try the socket itself
        //as last resort, we don't really have any idea
        return getSourceIPProtection();
    }//getRemoteIP4StatLog

    /**
     * Returns the IP address, the peer of this socket.
     *
     * @return source IP address
     */
    public String getSourceIP() {
        // Needs a non-null socket; getSourceIPProtection is the variant that swallows failures.
        return socket.getInetAddress().getHostAddress();
    }

    /**
     * Returns the IP address, the peer of this socket.
     * The getHostAddress call can throw Exception, in which case an empty string is returned.
     *
     * @return source IP address
     */
    public String getSourceIPProtection() {
        try {
            return socket.getInetAddress().getHostAddress();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the port number, the peer of this socket.
     *
     * @return source port number
     */
    public int getSourcePort() {
        return socket.getPort();
    }

    /**
     * Written by close on the closing thread and read by the logging helpers, hence volatile.
     */
    private volatile String lastKnownEndUserIP = null;

    /**
     * Returns the requested URL
     *
     * @return requested URL
     */
    public String getRequestedURL() {
        // Shows "in progress" only until the first request is read; afterwards it keeps the last
        // URL, also between keep-alive requests.
        return requestedURL != null ? requestedURL : "in progress";
    }

    /**
     * Creates a detailed status string.
     *
     * @return status string of the handler
     */
    public String getStatus() {
        // Idle while no request is held; a byte count once a reply is streaming (for example "4096
        // of 10000 bytes processed."); otherwise "unknown". Idle time is whole milliseconds from
        // nanoTime divided by 1000.0, so 2500 ms prints "idle 2.5 sec".
        StringBuffer str = new StringBuffer();
        if (request == null) {
            long deltaMs = (System.nanoTime() - lastNano) / 1000000;
            str.append("idle " + (deltaMs / 1000.0) + " sec");
        } else if (reply != null && currentLength > 0) {
            str.append(currentLength);
            if (contentLength > 0) {
                str.append(" of ");
                str.append(contentLength);
            }
            str.append(" bytes processed.");
        } else {
            str.append("unknown");
        }//end action
        return str.toString();
    }//getStatus

    /**
     * Create an identifier containing: - the client ip - the client port - the connection.id
     *
     * @return context information in format "[CLIENT][<client ip>:<client port>][connection.id=<id>]"
     */
    private StringBuffer getRequestContext() {
        // On any failure the partial text built so far is logged and returned; the id part is
        // omitted while id is null.
        StringBuffer message = new StringBuffer();
        try {
            message.append("[CLIENT][");
            message.append(socket.getInetAddress().getHostAddress());
            message.append(":");
            message.append(socket.getPort());
            message.append("]");
            if (id != null) {
                message.append("[connection.id=");
                message.append(id);
                message.append("]");
            }
        } catch (Throwable th) {
            MuseProxy.log(1, this, "[connection.id=" + id + "] Partially composed connection info: " + message.toString() + ". Stack trace: " + MuseProxyServerUtils.getStackTrace(th));
        }
        return message;
    }

    /**
     * Adds a http messages pair to current list of pairs to represent the current trace.
     *
     * @param httpMessagePair http messages pair
     */
    public void addHttpMessagePair(HttpMessagePair httpMessagePair) {
        httpMessagesTrace.add(httpMessagePair);
    }

    /**
     * Gets current trace
     *
     * @return a list of pairs request/reply which were processed by connection so far
     */
    public Vector<HttpMessagePair> getHttpMessagesTrace() {
        return httpMessagesTrace;
    }

    /**
     * Checks if the used RequestHandler is Proxy or not.
     *
     * @return true for Proxy, false otherwise.
     */
    public boolean forProxy() {
        // No handler recorded means not a proxy request.
        if (requestHandler == null) {
            return false;
        } else {
            return RequestHandlerType.PROXY.equals(requestHandler.getType());
        }
    }//forProxy

    /**
     * Gets the time of last idle state.
     *
     * @return time of los idle state in milliseconds
     */
    public long getLastIdleTime() {
        return lastIdleTime;
    }

    /**
     * Gets time of last idle state in nanos.
     *
     * @return time of last idle state in nanos
     */
    public long getLastNano() {
        return lastNano;
    }

    /**
     * Sets bytes per second throughput.
     *
     * @param bytesPerSecond bytes per second throughput.
     */
    public void setBytesPerSecond(double bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Gets the bytes per second currently.
     *
     * @return bytes per second throughput, or 0 if no transfer is in progress
     */
    public double getBytesPerSecond() {
        // Throughput is reported only during an active transfer; between requests, or before bytes
        // are counted, the result is 0 whatever value is stored.
        if (request != null && reply != null && currentLength > 0) {
            return bytesPerSecond;
        }//end status
        return 0; // didn been started
    }//getBytesPerSecond

    public String getId() {
        return id;
    }

    /**
     * Frees resources used by handler. This method should be called immediately after the last use
     * of the connection.
     */
    public void clean() {
        // Called from outside the worker thread. Clearing runnable makes the run loop stop after
        // the current request and stops error() from writing. The temporary post data is deleted
        // and both streams are closed.
        runnable = false;
        if (request != null) {
            File tempFile = request.getTemporaryFilePostData();
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        request = null;
        reply = null;
        close();
    }

    /**
     * Used for WebSocket worker that manages directly handler to free resources used by handler.
     * This method should be called immediately after the last use of the connection.
     */
    public void clean4WS() {
        // Same teardown as clean, but the finished request, reply and target source address are
        // saved first, so run can still log the WebSocket exchange after request and reply are
        // cleared.
        runnable = false;
        if (request != null) {
            File tempFile = request.getTemporaryFilePostData();
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        wsRequest = request; // this could be overwritten by another Handler connection
        wsReply = reply;
        if (http != null) {
            wsOutbound = http.getSource();
        }
        request = null;
        reply = null;
        close();
    }

    /**
     * Creates a short information string about the handler.
     *
     * @param details information about the handler is appended to this buffer
     */
    public void appendObjectInfo(StringBuilder details) {
        // Multi-line request and reply dumps are trimmed and indented with a tab after each
        // newline so they nest under their headings.
        details.append("Server IP: " + serverIP + "\n");
        details.append("ID: " + id + "\n");
        if (httpMessagesTrace != null) {
            details.append("httpMessagesTrace:\n");
            for (int i = 0; i < httpMessagesTrace.size(); i++) {
                Request req = httpMessagesTrace.get(i).getRequest();
                Reply rep = httpMessagesTrace.get(i).getReply();
                if (req != null) {
                    String tmp = req.toString().trim();
                    tmp = tmp.replace("\n", "\n\t");
                    details.append("\t" + tmp + "\n");
                }
                if (rep != null) {
                    String tmp = rep.toString().trim();
                    tmp = tmp.replace("\n", "\n\t");
                    details.append("\t" + tmp + "\n");
                }
            }
        }
        details.append("socket: " + socket + "\n");
        details.append("server: " + server + "\n");
        if (request != null) {
            details.append("request:\n");
            String tmp = request.toString().trim();
            tmp = tmp.replace("\n", "\n\t");
            details.append("\t" + tmp + "\n");
        } else {
            details.append("request: null\n");
        }
        if (reply != null) {
            details.append("reply:\n");
            String tmp = reply.toString().trim();
            tmp = tmp.replace("\n", "\n\t");
            details.append("\t" + tmp + "\n");
        } else {
            details.append("reply: null\n");
        }
        details.append("currentLength: " + currentLength + "\n");
        details.append("contentLength: " + contentLength + "\n");
        details.append("lastIdleTime: " + lastIdleTime + " (" + MuseProxyServerUtils.formatDateToISO8601(new Date(lastIdleTime)) + ")" + "\n");
        long deltaMs = (System.nanoTime() - lastNano) / 1000000;
        details.append("idle for: " + (deltaMs / 1000.0) + " sec " + "\n");
        details.append("bytesPerSecond: " + bytesPerSecond + "\n");
    }//appendObjectInfo

    /**
     * Returns text about the processing time of the current or of the last request.
     *
     * @return processing time text, marked as in progress or finished
     */
    public String getProcessingTime() {
        // -1 means the request is still running, so elapsed time is measured from
        // lastResponseStartTime; 3250 ms prints "3.25seconds [in progress]".
        if (lastResponseDuration == -1) { // request not finished
            long time = System.currentTimeMillis();
            return "" + ((time - lastResponseStartTime) / 1000.0) + "seconds [in progress]";
        } else {
            return "" + lastResponseDuration / 1000.0 + "seconds [finished]";
        }
    }//getProcessingTime

    /**
     * Returns whether the requests is waiting for new client input.
     *
     * @return true while waiting for the next client request.
     */
    public boolean isWaitingNextClientRequest() {
        return waitingNextClientRequest;
    }

    /**
     * Returns whether the Handler is reading request from the client.
     *
     * @return true while reading a request.
     */
    public boolean isReadingRequest() {
        return readingRequest;
    }//isReadingRequest

    /**
     * Returns number of requests served.
     *
     * @return number of requests served.
     */
    public int getRequestsServed() {
        return requestsServed;
    }

    /**
     * This initializer runs before the constructor body, which then replaces the value with the
     * READ_TIMEOUT option.
     */
    private int readTimeout = 300000;

    /**
     * Attached in run before each keep-alive wait. The first real input ends the wait and switches
     * the socket back to readTimeout; a closed stream ends the wait without changing the timeout.
     * Either way the listener removes itself, so it acts only once.
     */
    protected class ClientInputStreamListener extends InputStreamListener {

        @Override
        public void byteRead(int ch) {
            // -1 signals end of stream, not data, so it leaves the keep-alive wait in place.
            if (ch != -1) {
                updateAndUnregister(true);
            }//end eof
        }//byteRead

        @Override
        public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReturned) {
            if (bytesReturned > 0) {
                updateAndUnregister(true);
            }//end bytesReturned
        }//bytesRead

        @Override
        public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {
            // Any skip call, even of zero bytes, counts as activity and ends the wait.
            updateAndUnregister(true); //we count skip also as a read(maybe think otherwise?)
        }//bytesSkipped

        @Override
        public void streamClosed() {
            updateAndUnregister(false);
        }

        /**
         * Acts only while waitingNextClientRequest is set, so events after the request has started
         * do not reset the timeout again. Timeout errors are ignored, and the listener detaches
         * through the inherited inputStreamWrapper.
         */
        private void updateAndUnregister(boolean withTimeout) {
            if (waitingNextClientRequest) {
                waitingNextClientRequest = false;
                if (client != null && withTimeout) {
                    try {
                        client.setTimeout(readTimeout);
                    } catch (Exception ex) {
                    }//nothing to do.
                }
            }
            if (inputStreamWrapper != null) {
                inputStreamWrapper.removeListener(this);
            }
        }

    }//ClientInputStreamListener

    /**
     * Gets the server.
     *
     * @return instance of server
     */
    public Server getServer() {
        return server;
    }//getServer

    /**
     * Gets the flag for the request if it is a new one, that has not yet been reported by the
     * Monitor.
     *
     * @return true/false
     */
    public boolean isRequestReported() {
        return newRequestReported;
    }//isRequestReported

    /**
     * Sets the buoulean flag whether the request has been already reported.
     *
     * @param newRequestReported
     */
    public void setRequestReported(boolean newRequestReported) {
        this.newRequestReported = newRequestReported;
    }//setRequestReported

    /***
     * Gets the buoulean flag whether the request had been serviced and reported.
     * @return true/false
     */
    public boolean isRequestServedReported() {
        return requestServedReported;
    }//isRequestServedReported

    /***
     * Sets the buoulean flag whether the request had been serviced and already reported.
     *
     * @param requestServedReported
     */
    public void setRequestServedReported(boolean requestServedReported) {
        this.requestServedReported = requestServedReported;
    }//setRequestServedReported

    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }//setCurrentLength

    public String getServerIP() {
        return serverIP;
    }//getServerIP

    public Client getClient() {
        return client;
    }//getClient

    /**
     * This method closes the low level client socket without closing an entire Handler instance.
     */
    public void closeClient() throws IOException {
        // Closes only the client connection; the client field and the rest of the handler stay as
        // they are, and close() handles them later.
        if (client == null) {
            return;
        }
        client.close();
    }//closeClient

    public Cache getCache() {
        return cache;
    }//getCache

    public HttpRelay getHttpRelay() {
        return http;
    }//getHttpRelay

    /**
     * Same as setHttpRelay, but returns the relay it was given, so the call can be used inside an
     * expression.
     */
    public HttpRelay updateHttpRelay(HttpRelay http) {
        this.http = http;
        return http;
    }//updateHttpRelay

    public void setHttpRelay(HttpRelay http) {
        this.http = http;
    }

    public Reply getReply() {
        return reply;
    }//getReply

    public void setReply(Reply reply) {
        this.reply = reply;
    }//setReply

    public Socket getSocket() {
        return socket;
    }//getSocket

    /**
     * Gets the message through MuseProxyServerUtils and adds a final period when it ends in a
     * letter or digit: "Connection refused" becomes "Connection refused.", while "Timeout!" is
     * left as is. A null throwable or message gives null.
     */
    private String getCorrectedErrorMessage(Throwable th) {
        if (th == null) {
            return null;
        }
        String exceptionErrorMessage = MuseProxyServerUtils.getMessage(th);
        if (exceptionErrorMessage == null) {
            return null;
        }
        if (exceptionErrorMessage != null && exceptionErrorMessage.length() > 0) {
            char lastChar = exceptionErrorMessage.charAt(exceptionErrorMessage.length() - 1);
            if (Character.isLetterOrDigit(lastChar)) {
                exceptionErrorMessage = exceptionErrorMessage + ".";
            }
        }
        return exceptionErrorMessage;
    }

    /**
     * Checks if current handler has open WebSocket connection.
     *
     * @return true if there is WebSocket connection, false if no upgrade handshake was done and no
     * headers or don't match WebSocket, e.g. upgradeToResponse is null.
     */
    public boolean isHandlingWebSocket() {
        // True only when the reply is an upgrade to "websocket" and the request carries
        // Sec-WebSocket-Key. Any exception from these checks counts as false.
        try {
            if (request == null || reply == null || !reply.isUpgradeToResponse("websocket") || !request.containsHeaderField("Sec-WebSocket-Key")) {
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    /**
     * Checks if current handler has open WebSocket connection.
     *
     * @return true if there is WebSocket connection, false if no upgrade handshake was done and no
     * headers or don't match WebSocket, e.g. upgradeToResponse is null.
     */
    public boolean isHandlingWebSocket(Request localRequest, Reply localReply) {
        // Same test as the no-argument form, on a given pair; run uses it with the pair saved by
        // clean4WS after request and reply were cleared.
        try {
            if (localRequest == null || localReply == null || !localReply.isUpgradeToResponse("websocket") || !localRequest.containsHeaderField("Sec-WebSocket-Key")) {
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
        return true;
    }
}//Handler
