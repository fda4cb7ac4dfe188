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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * This class handles requests for one persistent connection. It receives requests from the client and generates responses.
 * It contains basic functionality and support for serving <i>a request</i>.
 * 
 */
public class Handler implements Runnable, Cleanable, ObjectInfo {
	long lastResponseStartTime = 0;
	/**
	 * -1 means the current response is still in progress; see getProcessingTime.
	 */
	long lastResponseDuration = -1;
	String serverIP = null;
	String id = null;
	Vector<HttpMessagePair> httpMessagesTrace                  = new Vector<HttpMessagePair>();
    
	Client               client      = null;
	Socket            socket      = null;
	Server            server      = null;
	Request           request     = null;
	String            requestedURL= null;
	
	Reply             reply       = null;
	HttpRelay      http        = null;
	Cache             cache       = null;
	/**
	 * -1 means unknown. The getters report 0 for any value that is not positive.
	 */
	int               currentLength  = -1;
	int               contentLength  = -1;
	long              lastIdleTime   = 0;
	double bytesPerSecond = 0;
	volatile int requestsServed = 0;
	boolean waitingNextClientRequest = false;

	// Message used to recognize the case when the client aborted the connection
	// without reading the whole response.
	public static final String CLIENT_ABORTED_CONNECTION 	= "The Client(browser) closed the connection without reading all the response.";
	
	// a newRequest is assigned to this connection
	private boolean newRequestReported = false;
	// a request was served for this connection
	private boolean requestServedReported = false;
	
	private RequestHandler requestHandler = null;
	
	private Request wsRequest                  = null;
	private Reply wsReply                      = null;
		
	private InetAddress wsOutbound             = null;    
	// synchronize close method.
	private Object closeMutex = new Object();
	/**
	 * Volatile because clean() and clean4WS() clear it from another thread while run is looping.
	 */
	volatile boolean runnable = false;
	
	/**
	 * Default constructor. Creates an <code>ID</code> for this <code>Handler</code>.
	 * 
	 * @param server server which opens this <code>Handler</code> instance
	 * @param socket connection with client
	 * @param cache cache for this connection
	 */
	Handler(Server server, Socket socket, Cache cache) {
		this.server = server;
		this.socket = socket;
		this.cache = cache;

		// Idle time is measured from construction until the first request is read.
		lastIdleTime = System.currentTimeMillis();		
		
		id= HandlersMonitor.generateUniqueID(this);
		
		if (socket != null) {
			// serverIP stays null for a handler built without a socket.
			serverIP = socket.getLocalAddress().getHostAddress();
		}
	}

	/**
	 * Close client and target connection. For details look in the <code>Client</code> and {@link Http}.
	 */
	public void close() {
		// Synchronize both Client and Target.
		synchronized (this.closeMutex) {
			// Tears down the connection structure for Client
			try {
				// Client and target are closed in separate try blocks, so a failure on the client
				// side never prevents the target from being closed. The mutex stops concurrent
				// calls from closing the same objects twice.
				if ( client != null ) {
					client.removeCountingOutputStreamListeners();
					client.close();
					MuseProxy.log(4, this, "[connection.id="+id+"] Closed connection structures with Client.");
					client = null;
				}
			} catch(Exception e) {
				MuseProxy.log(1, this, "[connection.id="+id+"] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
			}
		
		// Tears down the connection structure for Target.
		try {
			if ( this.http != null ) {
				// An Http relay is ended with reallyClose here. The per-request cleanup in run may
				// keep a persistent one open, but closing the handler must end it.
				if( this.http instanceof Http){
					((Connection) this.http).removeCountingInputStreamListeners();
					((Http)this.http).reallyClose();
				}				
				else{
					this.http.close();
				}
				
				MuseProxy.log(4, this, "[connection.id="+id+"] Closed connection with Target.");
				this.http = null; // setting the http to null so it gets released to the garbage collector
			}
		} catch(Exception e) {
			MuseProxy.log(1, this, "[connection.id="+id+"] Could not close socket: " +  MuseProxyServerUtils.getStackTrace(e));
		}
	}
	}
	
	/**
	 * Flushes the output stream for client.
	 */
	void flush() {
		if (this.client != null) {
			try {
				this.client.getOutputStream().flush();
			} catch(IOException io) {
				MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(io));
			}
		}
	}
	
	/**
	 * Serves multiple requests one-by-one. Reads a request from <code>Client</code> and passes it to the first
	 * request handler able to handle it. The client read timeout is <code>READ_TIMEOUT</code> milliseconds.
	 * The loop ends when the connection is not kept alive anymore.
	 * 
	 */
	public void run() {
		
		boolean loop = false;	
		// thread should have NAME containing request handler name and request client host 
		Thread.currentThread().setName("Handler " + getRequestContext().toString());

		try {
			this.client = new Client(this.socket);
			// set the read timeout for the Client from the options
			this.client.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
			this.client.setLocalServerIpAddress(this.serverIP);
		}catch(IOException io) {
			MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(io));
			// This return happens before the handler registers with the monitor, so there is
			// nothing to unregister or close in the finally block below.
			return;
		}

		// starting set the variables for statistics for this connection
		this.requestsServed = 0;
		this.lastResponseStartTime = System.currentTimeMillis();
		
		try{
			this.runnable = true;
			MuseProxy.getMonitor().register(this);
		
			boolean first = true;
			// The loop ends when the handler said not to keep alive, clean() or clean4WS() cleared
			// runnable from another thread, close() cleared the client, or the proxy is shutting
			// down.
			do {
					
				this.http = null;
				loop = false;
			    this.request = null;			
				this.reply = null;
				
				// starting set the variables for statistics for this connection
				this.lastIdleTime = System.currentTimeMillis();
				// Both flags are set while waiting for a request. Each is cleared when its event
				// happens, and the monitor is updated after every change.
				this.requestServedReported = true;
				this.newRequestReported = true;
				MuseProxy.getMonitor().update(this);
											
				try{
					this.waitingNextClientRequest = false;
					if (first) {                  
						first = false;
					}else { 
						if(this.client != null){
							client.removeCountingOutputStreamListeners(); 
						}
						this.waitingNextClientRequest = true;
						// The listener clears waitingNextClientRequest on the first byte read. The
						// flag therefore separates "idle between requests" from "request partly
						// received" for the timeout handling below.
						this.client.addInputStreamListener(new ClientInputStreamListener());
					}
					this.request = this.client.read();
					MuseProxy.getStatistics().log(200, this, "210", id, getServerIP(), client.getInetAddress().getHostAddress());
					this.waitingNextClientRequest = false;
				}
				catch(Throwable throwable)
				{
					if (MuseProxy.isAlive())
					{
						// A timeout or I/O failure while waitingNextClientRequest is still true is
						// an idle keep-alive connection ending between requests. It closes
						// silently with no reply. Once the listener sees the first byte of the
						// next request, the same failures are reported to the client.
						if (throwable instanceof SocketTimeoutException)
						{
							// no error is reported while idle between requests of a persistent connection
							if (!this.waitingNextClientRequest)
							{
								String messageKey = "CLIENT_TIMED_OUT";
								String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));
								if (message == null)
								{
									message = Constants.getProperty("PRODUCT_NAME")+" timed out while waiting for a request.";
								}
								error(408, message, messageKey);
								MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(throwable));
							}
						}
						else if (throwable instanceof IOException)
						{
							if (!this.waitingNextClientRequest)
							{
								String exceptionErrorMessage = getCorrectedErrorMessage(throwable);
								// A PeerCloseException gets no error reply and is logged only at
								// level 4.
								if (throwable instanceof PeerCloseException)
								{
									MuseProxy.log(4, this, "[connection.id="+id+"] " + exceptionErrorMessage);
								}
								else
								{
									errorWithException(400, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, null, null, null, false);
									MuseProxy.log(1, this, "[connection.id="+id+"] " + exceptionErrorMessage);
								}
							}
						}
						else
						{
							String exceptionErrorMessage = getCorrectedErrorMessage(throwable);
							errorWithException(500, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, null, null, null, false);
							MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(throwable));
						}
					}
					// Read failures end the connection. The outer finally block then unregisters
					// the handler and closes both sides.
					this.newRequestReported = false;
					this.requestServedReported = false;
					MuseProxy.getMonitor().update(this);
					return;
				}
				finally{
					this.waitingNextClientRequest = false;
				}
				
				
				this.lastResponseStartTime = System.currentTimeMillis();
				this.lastResponseDuration = -1;
				
				request.setHandler(this);

				if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
					MuseProxy.log(8, this, "[connection.id="+id+"] READ REQUEST FROM CLIENT " + System.getProperty("line.separator") + request.toString());
				}
					
				MuseProxy.log(4, this, "[connection.id="+id+"] Received request for: \""+request.getURL()+"\".");

				this.requestedURL = request.getURL();
				this.newRequestReported = false;
				MuseProxy.getMonitor().update(this);
				
				//statistics
				MuseProxyStatistics museProxyStatistics = MuseProxy.getStatistics();
				   
	            if( museProxyStatistics != null ){
	                String serverIP = this.getServerIP();
                    long activeRequestsNumberForLog = museProxyStatistics.getServerIPsStatistics().getActiveRequestsNr(serverIP);
                    
                    MuseProxy.getStatistics().log(200, this, "211", this.id, ""+activeRequestsNumberForLog, ""+request.getInitialSize(), MuseProxy.getStatistics().escapeStringForStatisticsLog(request.getURL()));
                }
				
				StringBuilder errorMessageBuilder = new StringBuilder();
				InetAddress outbound = null;

				try 
				{
					////////////////////////////////////////////////////////////////
					///////////////// Process the request //////////////////////////
					////////////////////////////////////////////////////////////////
					
					loop = processRequest();
				}
				catch (Throwable t) 
				{
					// ExceptionWithDisplayStylesheet only carries the real throwable together with
					// a stylesheet and parameters for the error page. The branches below classify
					// the unwrapped throwable.
					Throwable actualThrowable = null;
					
					String displayStylesheetLocation = null;
					Map<String, String> customParameters = null;
					
					if(t instanceof ExceptionWithDisplayStylesheet)
					{
						actualThrowable =  ((ExceptionWithDisplayStylesheet)t).getThrowable();
						displayStylesheetLocation = ((ExceptionWithDisplayStylesheet)t).getStylesheetLocation();
						customParameters = ((ExceptionWithDisplayStylesheet)t).getCustomParameters();
					}
					else
					{
						actualThrowable = t;
					}
					
					// ConnectException and UnknownHostException are both IOExceptions, so they
					// must be tested before the general IOException branch below. Moved after it,
					// they would be answered with 504 instead of 503.
					if (actualThrowable instanceof ConnectException) //HTTP_UNAVAILABLE
					{
						int errorCode = 503;
						String errorCodeLabel = "HTTP_UNAVAILABLE";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						
						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						
						// loop is already false when processRequest throws, because it was reset
						// at the top of the iteration. Setting it again keeps each branch
						// self-contained.
						loop = false;
					}
					else if (actualThrowable instanceof UnknownHostException) //HTTP_UNAVAILABLE
					{
						int errorCode = 503;
						String errorCodeLabel = "HTTP_UNAVAILABLE";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						
						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						
						loop = false;
					}
					else if (actualThrowable instanceof IOException) //HTTP_GATEWAY_TIMEOUT
					{
						int errorCode = 504;
						String errorCodeLabel = "HTTP_GATEWAY_TIMEOUT";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						// A null message sends the generic error page. CLIENT_ABORTED_CONNECTION
						// logs its stack trace only at level 8. A message containing "Broken pipe"
						// sends nothing to the client. Every case is still recorded as
						// HTTP_GATEWAY_TIMEOUT in the statistics message below.
						if (exceptionErrorMessage == null)
						{
							error(errorCode, null, null, null, displayStylesheetLocation, customParameters, null, false);
							MuseProxy.log(1, this, "[connection.id="+this.id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						}
						else if(exceptionErrorMessage.equals(CLIENT_ABORTED_CONNECTION))
						{
							errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
							if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) 
							{
								MuseProxy.log(8, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
							}
						}
						else if(exceptionErrorMessage.indexOf("Broken pipe") != -1)
						{
							//do nothing - after browser send a close, we close our connection
						}
						else
						{
							errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
							MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						}

						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}

						loop = false;
					}
					else if (actualThrowable instanceof InterruptedException) //HTTP_INTERNAL_ERROR
					{
						int errorCode = 500;
						String errorCodeLabel = "HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						
						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						
						loop = false;
					}
					else if (actualThrowable instanceof FilterException) //HTTP_INTERNAL_ERROR
					{
						int errorCode = 500;
						String errorCodeLabel = "HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						errorWithException(errorCode, exceptionErrorMessage, "HANDLER_ERROR_REASON", null, displayStylesheetLocation, customParameters, null, false);
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						
						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						
						loop = false;
					}
					else if (actualThrowable instanceof ServerBusyException) //HTTP_UNAVAILABLE
					{
						int errorCode = 503;
						String errorCodeLabel = "HTTP_UNAVAILABLE";
						
						try 
						{
							//let's get the current input stream
							//we don't need the request data
							InputStream in = this.socket.getInputStream();
							
							// Only bytes already buffered are skipped, so the busy reply is not
							// written while the unread request body is still queued. Bytes
							// arriving later are not consumed.
							int available = in.available();
							
							in.skip(available);
							
							//we create a custom error handling message
							//presumably the server is not available at the moment so we just want to inform the client
							String newErrorMessage = ((ServerBusyException)actualThrowable).getMessage();
							String messageKey = ((ServerBusyException)actualThrowable).getMessageKey();
							
							if (newErrorMessage == null)
							{
								messageKey = "SERVER_BUSY_EXCEPTION";
								newErrorMessage = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));
								if (newErrorMessage == null)
								{
									newErrorMessage = Constants.getProperty("PRODUCT_NAME")+" is too busy at the moment and cannot service your request."+
														" Please try again later."+
														" Please contact your "+Constants.getProperty("PLATFORM_ID")+" Proxy System administrator in order to increase the maximum number of simultaneous connections allowed.";
									
								}
							}
							
							// This error is logged through error(), and the stack trace is logged
							// again below. If skipping fails with an IOException, no busy reply is
							// sent at all.
							error(errorCode, newErrorMessage, messageKey, null, displayStylesheetLocation, customParameters, null, true);
							
							errorMessageBuilder.append(errorCodeLabel);
							if(newErrorMessage != null)
							{
								errorMessageBuilder.append(": ");
								errorMessageBuilder.append(newErrorMessage);
							}
							
							loop = false;
						} 
						catch (IOException e) {
							MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(e));
						}
						
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
					}									
					else //HTTP_INTERNAL_ERROR
					{
						int errorCode = 500;
						String errorCodeLabel = "HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						
						// Unclassified failures show the generic error page. The exception text
						// goes only into the statistics message.
						error(errorCode, null, null, null, displayStylesheetLocation, customParameters, null, false);
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

						errorMessageBuilder.append(errorCodeLabel);
						if(exceptionErrorMessage != null)
						{
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						
						loop = false;
					}
				}
				finally 
				{		
					try
					{
						if (http != null) 
						{
							// The outbound address is captured before the relay is closed and
							// cleared, because the access log entry below still needs it.
							outbound = http.getSource();
							
							//close the HTTP connection if it is closable now; otherwise close it only if it is not persistent
							if(this.http instanceof Http)
							{
								// An owner conflict is only logged, and the relay is closed or
								// kept by the same rules as when owners match.
								Object owner = ((Http)http).getOwner();
								//the HttpRelay is expected to belong to this handler
								if(this != owner && (owner instanceof Handler))
								{
									MuseProxy.log(1, this, "[connection.id="+id+"] HttpRelay owner conflict. Owner "+this+" has HttpRelay which referrers to another owner: "+owner);
								}							
								// A persistent Http relay stays open for reuse unless it reports
								// that this handler may close it. Non-Http relays are always
								// closed. In every case the field is cleared below, so the handler
								// never holds a relay across requests.
								if(((Http)http).checkPersistentClosable(this))
								{
									http.close();
								}
								else if(!((Http)http).isPersistent())
								{
									http.close();
								}
							}
							else
							{
								this.http.close();
							}

							this.http = null; // setting the http to null so it gets released to the garbage collector
						}
					}
					catch (Exception e) 
					{
						MuseProxy.log(1, this, "[connection.id="+id+"] " + MuseProxyServerUtils.getStackTrace(e));
					}
				}

				//compute the value for hadRequestProcessingError and errorMessage
				boolean hadRequestProcessingError = (errorMessageBuilder.length() > 0) ? true : false;
				// A non-empty message marks the request as failed in the statistics entry.
				String errorMessage = errorMessageBuilder.toString();
				
				//bytes sent to the client
				long resultSetSize = reply != null ? reply.getFinalSize() : 0;
				 
				MuseProxy.getStatistics().log(200, this, "290", this.id, ""+resultSetSize, ""+hadRequestProcessingError, errorMessage);
				MuseProxy.log(4, this, "[connection.id="+id+"] Finished serving response to the Client.");
				
				//log the time the request handling ended
				long lastResponseEndTime = System.currentTimeMillis();
				this.lastResponseDuration = lastResponseEndTime - this.lastResponseStartTime;

				// After clean4WS the request and reply fields are null and the exchange lives in
				// wsRequest and wsReply. It is still logged and counted as one request.
				Request localRequest = request;
				Reply localReply = reply;
				if(request == null && reply == null && wsRequest != null && wsReply != null)
				{
					localRequest = wsRequest;
					localReply = wsReply;
				}
				if( localRequest != null && localReply != null)
				{
					//reply can be null also if we have web socket context
					if(reply != null && currentLength > 0 )
					{
						// Content-Length is overwritten with the bytes actually counted during the
						// transfer, so the access log records what was sent rather than what the
						// target declared.
						reply.setHeaderField( "Content-Length", currentLength );
					}
					else if( currentLength > 0 )
					{
						localReply.setHeaderField("Content-Length", currentLength);
					}
					// For a WebSocket exchange with no counted body, the logged Content-Length is
					// the final size minus the handshake size in "WSHL". A final size of 5300 with
					// WSHL 300 logs 5000.
					if(currentLength <= 0 && this.isHandlingWebSocket(localRequest, localReply))
					{
						//handshake size
						Long li = (Long)localReply.getAttribute( "WSHL" );
						if( li != null )
						{
							localReply.setHeaderField( "Content-Length", Long.toString( localReply.getFinalSize()-li ));
						}
					}					
					if(MuseProxy.getAccessLog() != null)
					{
						MuseProxyApacheFormatter mapf = MuseProxy.getMuseProxyApacheFormatter();
						//the formatter may be missing or not initialized, in which case a basic entry is logged
						if( mapf != null && mapf.isInitialized() ){
							try{
								if( outbound != null )
								{
									localRequest.setAttribute( "OutAddr" , outbound );
								}
								else if( wsOutbound != null )
								{
									localRequest.setAttribute( "OutAddr" , wsOutbound );
								}
								String message = mapf.format( localRequest, localReply, lastResponseDuration );
								MuseProxy.getAccessLog().log( 4, message );
							}
							catch( Throwable   t )
							{
								MuseProxy.log( 1, this, "[connection.id="+id+"] Exception while preparing access log entry: "+ MuseProxyServerUtils.getStackTrace( t ));
								
							}
						}
						else
						{
							StringBuffer buf = new StringBuffer();
              				buf.append( localRequest.getClient().getInetAddress().getHostAddress() ); //ip of browser - client
              				buf.append( " " );
              				buf.append( localRequest.getLocalServerIpAddress().getHostAddress() ); //ip of server - proxy in this case
              				buf.append( " " );
              				buf.append( "\"" );
              				buf.append( localRequest.getRequest() );
              				buf.append( "\" " );
              				buf.append( localReply.getStatusCode() ); 
              				buf.append( " " );
              				int length = 0;
              				try
              				{
              					// A missing header reaches parseInt as null, which throws
              					// NumberFormatException, so the length logs as 0.
              					length = Integer.parseInt(localReply.getHeaderField("Content-Length"));
              				}catch(NumberFormatException e){}
              	
              				buf.append( length ); 
              				MuseProxy.getAccessLog().log( 4, "", "connection.id="+this.getId()+" "+buf );
						}
					}
					UsageLimitsManager usageLimitsManager = MuseProxy.getUsageLimitsManager();
					// Usage limits are counted only when at least one rule exists and the reply
					// carries no "BAN" attribute. The user must be known and not "N/A", and the
					// application and source IDs must all be found.
					if(usageLimitsManager != null && !usageLimitsManager.getRules().isEmpty())
					{
						//perform usage limits monitoring only if there is at least one configured rule
						if( localReply.getAttribute( "BAN" ) == null)
						{
							String userID = null;
							String sourceID = null;
							String applicationID = null;
							
							ClientSession clientSession = localRequest.getSession();
							
							if (clientSession != null)
							{	
								String navigationSessionID = localRequest.getNavigationSessionID();
								
								//fall back to the navigation session keyword attribute
								if(navigationSessionID == null)
								{
									navigationSessionID = (String)localRequest.getAttribute("MNM_SESSION_KEYWORD");
								}

								if(navigationSessionID != null)
								{
									userID = clientSession.getUserID(navigationSessionID);
								}
								
								if(navigationSessionID != null)
								{
									applicationID = clientSession.getApplicationID(navigationSessionID);
								}
							}
			
							if(userID != null && !userID.equals("N/A") && applicationID != null)
							{
								NavigationSession ns = localRequest.getNavigationSession();
								if(ns != null)
								{
									sourceID = (String)ns.getProperty("SOURCE_ID", false);
								}
								
								if(sourceID != null)
								{
									int transferredBytes = 0;
									
									try
									{
										// Without a parsable Content-Length the event is still
										// recorded, as one request with 0 bytes.
										transferredBytes = Integer.parseInt(localReply.getHeaderField("Content-Length"));
									}
									catch(NumberFormatException nfe)
									{
										//no "Content-Length" (probably "Transfer-Encoding: chunked")
									}
									
									usageLimitsManager.ingest(new UsageLimitsRequestEvent(applicationID, sourceID, userID, 1, transferredBytes));
								}
							}
						}
					}
				}
				
				// Incremented for failed requests too, since any request that was read counts as
				// served.
				this.requestsServed++;
				this.requestServedReported = false;
				MuseProxy.getMonitor().update(this);
			
				if((this.http != null) && (this.http instanceof Connection)) {
					((Connection)this.http).removeCountingInputStreamListeners();
				}
				
				if(this.client != null) {
					this.client.removeCountingOutputStreamListeners();
				}
				
				// cleanup temporary files used by the http post
				File tempFile = null;
				// The POST temporary file is deleted after every request, not only when the
				// connection ends, so a long keep-alive connection does not pile up files.
				if ((this.request != null) && (tempFile = this.request.getTemporaryFilePostData()) != null) {
					tempFile.delete();
					this.request = null;
				}
			}while ( (loop) && (this.runnable) && (this.client != null) && (MuseProxy.isAlive()) );
			
			return;
		}finally{	
			//if the thread was terminated by an exception, the last response may not be sent.
			//compute the "lastResponseDuration" here; otherwise it stays -1.
			this.lastResponseDuration = System.currentTimeMillis() - this.lastResponseStartTime;

			// Avoid keeping over pointers. Clean temporary files and remove file pointers.
			File tempFile = null;
			// The duration is recomputed here so it is never left at -1 when the loop ends by an
			// exception. This also covers the normal exit.
			if( (this.request != null) && ((tempFile = this.request.getTemporaryFilePostData()) != null) ) { 
				tempFile.delete();
				this.request = null;
			}
			try{
				MuseProxy.getMonitor().unregister(this);
			}catch (Exception e){
				//ignored
			}
			
			// close() runs last, after unregistering, so the monitor never lists a handler whose
			// sockets are already gone.
			this.close();
		}
	}

	boolean processRequest() throws Exception 
	{
		
		// Handlers are tried in the order the manager returns them, and the first that accepts the
		// request handles it. Reordering the list changes which handler serves overlapping
		// requests.
		Vector<RequestHandler> availableRequestHandlers = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();

		for (RequestHandler currentRequestHandler: availableRequestHandlers) {
			if (currentRequestHandler.canHandleRequest(request)) {
				MuseProxy.getStatistics().log(200, this, "213", getId(), currentRequestHandler.getType().getIdentifier());
				MuseProxy.log(4, this, "[connection.id="+id+"] [RequestHandler.id="+currentRequestHandler.getType().getIdentifier()+"] " + "Assigned RequestHandler to handle the request." );
				currentRequestHandler.handleRequest(this, this.request);
				return currentRequestHandler.getKeepAlive();
			}
		}
		
		// If no handler accepts the request, no reply is written and the connection is not kept
		// alive.
		return false;
	}
		
	/**
	 * Gets the size of stream from Server.
	 * 
	 * @return the size of input stream or 0 if there is no valid value
	 */
	public int getTotalBytes() { return (this.contentLength > 0)?(this.contentLength):(0); }

    /**
     * Sets the size of stream from Server.
     * 
     * @param contentLength contentLength size of input stream
     */
	public void setTotalBytes(int contentLength) { this.contentLength = contentLength; }
	
	/**
	 * Gets current length from Server at this time.
	 * 
	 * @return the current length from Server or 0 if is unknown
	 */
	int getCurrentBytes() { return (this.currentLength > 0)?(this.currentLength):(0); }
		
	/**
	 * Send an error message to Client and optionally log it.
	 * 
	 * @param status the status line HTTP request
	 * @param message the message to send and to log
	 * @param messageKey the key of the message
	 * @param log if that value is <b>true</b> the message is logged
	 */
	public void error(int status, String message, String messageKey, boolean log) {
		this.error(status, message, messageKey, null, null, null, null, log);
	}
	
	/**
	 * Send an error message to Client and log it.
	 * 
	 * @param status the status line HTTP request
	 * @param message the message to send and to log
	 * @param messageKey the key of the message
	 * @see #error(int, String, String, boolean)
	 */
	public void error(int status, String message, String messageKey) {
		this.error(status, message, messageKey, null, null, null, null, true);
	}	
	
	/**
	 * Send an error message built from an exception error message to Client.
	 * 
	 * @param redirectURL 
	 * @param exceptionErrorMessage the exception error message
	 * @param log if that value is <b>true</b> the message is logged
	 * @param headers 
	 * @see #error(int, String, String, boolean)
	 */
	public void errorWithException(int errorCode, String exceptionErrorMessage, String messageKey, String redirectURL, String displayStylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers, boolean log) 
	{
		String message = null;
		
		//reconstruct the message to be displayed to the client
		//we will start the message with the exception error
		if(exceptionErrorMessage != null && !exceptionErrorMessage.isEmpty())
		{	
			// A non-empty exception message goes into the localized text as a parameter. Otherwise
			// the generic HANDLER_ERROR text is used. If the lookup returns null, error()
			// substitutes its own default.
			if(messageKey == null)
			{
				messageKey = "HANDLER_ERROR_REASON";
			}
            
			message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), exceptionErrorMessage);
		}
		else
		{
			messageKey = "HANDLER_ERROR";
			
	        message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));    	  
		}
		
		error(errorCode, message, messageKey, redirectURL, displayStylesheetLocation, customParameters, headers, log);
		
	}
	
	
	/**
	 * Send an error message to Client and optionally log it.
	 * 
	 * @param errorCode the status line HTTP request
	 * @param errorMessage the message to send and to log
	 * @param messageKey
	 * @param log if that value is <b>true</b> the message is logged
	 * @param headers 
	 */
	public void error(int errorCode, String errorMessage, String messageKey, String redirectURL, String displayStylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers, boolean log) 
	{
		// Does nothing once the client is gone, for example after close() or clean4WS(), so late
		// errors from other paths cannot write to a closed connection.
		if( this.client == null ) { return; } // maybe as for eg from WS or HTTP
	
		String message = errorMessage;
		
		// A null message always uses the HANDLER_ERROR key, replacing any key that was passed.
		// There is also a built-in text if the localized lookup fails.
		if(message == null)
		{
			messageKey = "HANDLER_ERROR";
	        message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"));
	        if (message == null)
	        {
	        	message=Constants.getProperty("PRODUCT_NAME")+" has encountered an error which prevented it from fulfilling the request.";
	        }
		}
		
		if(log == true) { MuseProxy.log(1, this, "[connection.id="+id+"] " + message); }
		
		// Status codes below 100 are not valid HTTP statuses, so they are sent as 400.
		if( errorCode < 100 ) { errorCode = 400; }

		HttpError error = null;
			
		if(	(displayStylesheetLocation == null) || (displayStylesheetLocation.length() == 0))
		{
			error = new HttpError(this.id, errorCode, message);
		}
		else
		{
			error = new HttpError(this.id, errorCode, message, displayStylesheetLocation);
		}
		
		if(messageKey != null)
		{
			error.setErrorMessageKey(messageKey);
		}
		
		if(redirectURL != null)
		{
			error.setErrorRedirectURL(redirectURL);
		}
		
		if(customParameters != null)
		{
			for (String customParameterName: customParameters.keySet())
			{
				String customParameterValue = customParameters.get(customParameterName);

				error.addCustomParameter(customParameterName, customParameterValue);
			}
		}
		
		// The error reply must be built before headers are added to it below.
		error.initHttpErrorReply();
		
		//add custom headers
		if (headers != null)
		{
			//error custom headers
			for (String key: headers.keySet()) 
			{
                String value = headers.get(key);
                error.getReply().setHeaderField(key, value);
			}
			
		}
		else
		{
			// Explicit headers replace the configured CUSTOM_HTTP_HEADERS entirely, and both sets
			// are never combined. Configured entries with blank keys or null values are skipped.
			List<Pair<String, String>> customHttpHeaders = (List<Pair<String, String>>)MuseProxy.getOptions().get("CUSTOM_HTTP_HEADERS");
			if (customHttpHeaders != null && customHttpHeaders.size() > 0)
			{
				for(Pair<String, String> pair:customHttpHeaders)
				{
					if (pair.key != null && pair.key.trim().length() > 0 && pair.value != null)
					{
						error.getReply().setHeaderField(pair.key, pair.value);
					}
				}
			}			
		}
      
		// A failed write is only logged. The caller carries on as if the error had been sent.
		try 
		{
			// send to client
			error.writeToClient(this.client);
		}
		catch (Exception ex)
		{
			MuseProxy.log(1, this, "[connection.id="+id+"] Failed sending the following message to Client: "+message + MuseProxy.getLog().newLine()+ MuseProxyServerUtils.getStackTrace(ex));
		}
	}
	
	/**
	 * Redirect data from an <code>InputStream</code> instance to <code>OutputStream</code> instance.
	 * Read a length of bytes from input stream and write into output stream. Only one part of data which you read from input stream,
	 * it is written to output stream.
	 * 
	 * @param in input stream of data
	 * @param out output stream for data
	 * @param length number of bytes to copy, or -1 if unknown
	 * @param monitored specify if the transfer is to be logged
	 * @throws IOException if an I/O error occurs from in and out streams
	 */
	public void copy(InputStream in, OutputStream out, int length, boolean monitored) throws IOException {
		// A zero length returns before the monitored counters are reset, so currentLength keeps
		// its previous value.
		if(length == 0) { return; } //for answer with code 304 after Content-Length we have value 0   

		// Bodies over 81920 bytes use a 16384-byte buffer. Smaller or unknown (-1) lengths use
		// 8192.
		byte[] buffer = new byte[(length > 81920) ? (16384) : (8192)];
		long start = System.currentTimeMillis(), now = 0, then = start;
		bytesPerSecond = 0;
		
		if(monitored == true) {
			this.currentLength = 0;                                   // unknown yet
		}
		
		int n = 0;
		while(true) {
			// Each read is capped at the bytes still expected, so nothing past the declared length
			// is taken from in. A length of -1 means read until end of stream.
			n = (length > 0) ? (Math.min(length, buffer.length)) : (buffer.length);
						
			if( (n = in.read(buffer, 0, n)) < 0) {
				break;
			} else {
				out.write(buffer, 0, n);
				
				out.flush();
				
				if(monitored == true) {
					this.currentLength += n;
					MuseProxy.getMonitor().update(this);
				}
				
				now = System.currentTimeMillis();
				if( now > start) {
					// The rate is bytes so far over elapsed seconds. For example, 40000 bytes
					// after 2000 ms gives 20000 bytes per second.
					bytesPerSecond = ( (double)currentLength ) / ( ((double)(now - start)) / 1000.0);
				}

				if(now - then > 1000) {
					// flush when more than 1 sec passed
					out.flush();
				}
				
				// we need to specify length - if the request is chunked
				if(length != -1) {
					length -= n;
					if(length == 0) {
						break;
					}
				}
			}
			then = now;
		}
		out.flush();
		buffer = null;	
	}

	// Same as the method above, except the data read is written to two OutputStream objects.
	void copy(InputStream in, OutputStream out1, OutputStream out2, int length, boolean monitored)
	throws IOException {

		if(length == 0) { return; } //for answer with code 304 after Content-Length we have value 0  
		
		byte[] buffer = new byte[8192];
		long start = System.currentTimeMillis(), now = 0, then = start;
		bytesPerSecond = 0;
	
		if(monitored == true) { 
			this.currentLength = 0;                                   // unknown yet
		}
	
		int n = 0;
		while(true) {
			// This must run on a ReusableThread, since the cast throws otherwise. When that thread
			// is no longer alive, the copy stops with an IOException between reads.
			if( !((ReusableThread) Thread.currentThread()).isAlive() ) { throw new IOException("Thread should die ..."); }
			n = (length > 0) ? (Math.min(length, buffer.length)) : (buffer.length);
	      
			if( (n = in.read(buffer, 0, n)) < 0) {
				break;
			}
			else {
				out1.write(buffer, 0, n);
				out2.write(buffer, 0, n);
				
				if(monitored == true) {
					this.currentLength += n;
					MuseProxy.getMonitor().update(this);
				}
				
				now = System.currentTimeMillis();
				if( now > start) {
					bytesPerSecond = ( (double)currentLength ) / ( ((double)(now - start)) / 1000.0);
				}
				// Unlike the single-output copy, this one does not flush after every write. Output
				// is flushed after a gap of more than one second between reads, and at the end.
				if(now - then > 1000) {
					// flush when more than 1 sec passed
					out1.flush(); out2.flush();
				}
				// we need to specify length - if the request is chunked
				if(length != -1) {
					length -= n;
					if(length == 0) {
					break;
					}
				}
			}
			then = now;
		}
		out1.flush(); out2.flush();
		buffer = null;	
	}
	
	/**
	 * Redirect data from <code>InputObjectStream</code> instance to <code>OutputStream</code> instance.
	 * Until ending data it writes to <code>OutputStream</code>. It allows a data from cache is sent to <code>Client</code> instance
	 * as response.
	 *  
	 * @param in input stream of data
	 * @param out otput stream for data
     * @param monitored specify if the transfer is to be logged
	 * @see Cache
	 */
	public void sendResponse(InputObjectStream in, OutputStream out, boolean monitored) throws IOException {
		OutputStream destination = out;
    	OutputStream under = null;
   		File underFile = null;
   		boolean usedBuffer = false;
   		boolean gzip = false;
   		BufferedInputStream bis = null;
   		boolean underClosed = false;
   		long after = -1;
    
   		try {
			// Without a request, neither gzip nor the temporary-file threshold applies.
			if (request != null) {
				NavigationSessionOptions nso = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");
				if ((nso != null) && Boolean.valueOf(nso.isUseContentEncoding()).booleanValue()) {
					String ae = request.getHeaderField("Accept-Encoding");
					if (ae != null) {
						StringTokenizer strTok = new StringTokenizer(ae, ",");
						while (strTok.hasMoreTokens()) {
							// Tokens are split on commas and compared without trimming.
							// "deflate,gzip" enables gzip, but a token with surrounding spaces or
							// a q-value such as "gzip;q=1" does not.
							if (strTok.nextToken().equalsIgnoreCase("gzip")) {
					  			gzip = true;
					  			break;
							}
						}
					}
				}
			
				if (nso != null) { after = nso.getUseTmpFileStreamAfter(); }
			}
			
			
			long start = System.currentTimeMillis(), now = 0, then = start;
			bytesPerSecond = 0;
			
			if(monitored == true) {
				this.currentLength = 0;
			}
			
			Object obj = in.read();
			// reply is read here before the null test on the next line, so a reply must already be
			// set when sendResponse is called.
			String cl = reply.getHeaderField("Content-Length");
			// A body that already has a Content-Encoding is never compressed a second time.
			if ((gzip) && (reply != null) && (reply.getHeaderField("Content-Encoding") != null)) {
				gzip = false; //if the content is already encoded ...
			}
			// The body is buffered whole before any header is written when keep-alive is on and
			// the reply has no Content-Length, or when it will be gzipped. Only then can an exact
			// Content-Length be set. Otherwise the headers go out at once and the body is streamed
			// as it is read.
			if((MuseProxy.getOptions().getBoolean("KEEP_ALIVE") && ( (cl==null) || (cl.length()==0) )) || (gzip)) {
				//the content is buffered first so that the Content-Length can be set on the reply
				
				boolean useTmp = ((after > -1) && ((cl == null) || (cl.length() == 0)));
    			
    			// If a Content-Length is present, a temporary file is used only when it exceeds
    			// the threshold. With a threshold of 1000000, a Content-Length of 2500000 goes to
    			// a file and 500000 stays in memory. An unparsable value also goes to a file. A
    			// threshold of -1 never uses a file.
    			if (!useTmp && (after > -1)) {
    				try {
    					useTmp = (Long.parseLong(cl) > after);
    				} catch(Exception ee) {
    					useTmp = true;
    				}
    			}
    			
    			// If the temporary file cannot be created, the body falls back to memory, and
    			// underFile stays null so the finally block has nothing to delete.
    			if (useTmp) {
    				try {
    					underFile = File.createTempFile("_rwpStream", null, new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));
    					under = new BufferedOutputStream(new FileOutputStream(underFile));
    				} catch(Throwable tr) {
						under = new CustomByteArrayOutputStream(8192);
						underFile = null;
					}
				} else {
					under = new CustomByteArrayOutputStream(8192);
					underFile = null;
				}
    			
				if (gzip) {
					destination = new GZIPOutputStream(under);
				} else {
					destination = under;
				}
				
				usedBuffer = true;
			} else {
				if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
					MuseProxy.log(8, this, "[connection.id="+id+"] WROTE REPLY: " + reply.toString());
				}
				
				this.client.write(this.reply);
			}
	  
			while(obj != null) {
				if(obj instanceof ByteArray) {
					ByteArray bytes = (ByteArray)obj;
					bytes.writeTo(destination);
	       			
					// On the buffered path, bytes are counted and monitored later, by the copy()
					// that sends the buffer to the client.
					if (usedBuffer == false) {
						currentLength += bytes.length();
					}
				} else {
					// Objects other than ByteArray are logged and dropped, so they never reach the
					// client.
					MuseProxy.log(2, this, "Unknown object: " + obj.toString());
				}
				
				if( (monitored == true) && ( !usedBuffer ) ) { 
					MuseProxy.getMonitor().update(this);
    				Thread.yield();
    			}
    			
    			now = System.currentTimeMillis();
    			if(!usedBuffer && (now > start) ) { 
    				bytesPerSecond = ((double)currentLength) / (((double)(now - start)) / 1000.0);
    			}
    			if(now - then > 1000) {
    				// flush when more than 1 sec passed
    				destination.flush();
    			}
    			then = now;   
    			obj = in.read();
    		}
			destination.flush();
			
			// finish() must come before the size is measured, because it writes the remaining
			// compressed data and the gzip trailer. Measuring first would give a Content-Length
			// shorter than the bytes sent.
			if(gzip && usedBuffer) {
				((GZIPOutputStream)destination).finish();
			}
			
   			if(usedBuffer) {
				if (underFile == null) {
					CustomByteArrayOutputStream buffer = (CustomByteArrayOutputStream)under;
					int length = buffer.size();
					this.reply.setHeaderField( "Content-Length", length );
					if (gzip) {
						this.reply.setHeaderField( "Content-Encoding", "gzip" );
					}
					if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
						MuseProxy.log(8, this, "[connection.id="+id+"] WROTE REPLY: " + reply.toString());
					}
					this.client.write(this.reply);
					// copy() stops after length bytes. The array from getBuffer() may therefore be
					// longer than the content without extra bytes being sent.
					copy(new ByteArrayInputStream(buffer.getBuffer()), out, length, monitored);
				} else {
					// The file stream is closed before the length is read, so buffered bytes have
					// reached the file and underFile.length() matches what is sent.
					under.close();
					underClosed = true;
					int length = (int)underFile.length();
					this.reply.setHeaderField( "Content-Length", length );
					if (gzip) {
						this.reply.setHeaderField( "Content-Encoding", "gzip" );
					}
					if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
						MuseProxy.log(8, this, "[connection.id="+id+"] WROTE REPLY: " + reply.toString());
					}
					this.client.write(this.reply);
					bis = new BufferedInputStream(new FileInputStream(underFile));
					copy(bis, out, length, monitored); //gzipped content and content-length.
				}
			}
   		}
   		finally
   		{
   			// Only the temporary-file path owns streams and a file that must be released. Both are
   			// closed and the file deleted whether sending succeeded or threw.
   			if (underFile != null) {
   				try {
					if (underClosed == false) {
	   					under.close();
					}
					if (bis != null) {
						bis.close();
					}
   				} catch(Exception ex) {
					MuseProxy.log(2, this, "[connection.id="+id+"] Exception while closing temporary streams: " + MuseProxyServerUtils.getStackTrace(ex));
   				}
   				underFile.delete();
   			}
   		}
	}

	/**
	 * Gets information from an <b>end-user</b> of the server. Used in an <b>error</b> messages and <b>log</b>.
	 * @return IP address and port of an end-user
	 */
	public String getSource(){
		// When the client reports an end-user IP, the port is added only if one was given.
		// Otherwise the socket's own address and port are used.
		if (client != null && client.endUserIP != null) { // End-User with MUSE Proxy Client.
			if(client.endUserPort != -1){                 // If MUSE Proxy Client provides port, add it.
				return (client.getInetAddress().getHostAddress()+":"+client.endUserPort);
			}
			return (client.getInetAddress().getHostAddress());
		}
		return( getSourceIP()+":"+getSourcePort() );
	}

	/**
	 * Gets IP address of an end-user.
	 * 
	 * @return the IP address
	 * @see #getSource()
	 */
	public String getSourceIP() { return (socket.getInetAddress().getHostAddress()); }
	
	/**
	 * Gets port of an end-user.
	 * 
	 * @return the port
	 * @see #getSource()
	 */
	public int getSourcePort() { return (socket.getPort()); }
	
	/**
	 * Gets requested URL. If no request was read yet, <i>in progress</i> is returned.
	 * 
	 * @return requested URL
	 */
	public String getRequestedURL() {
		if(requestedURL != null) { return requestedURL; }
		return "in progress";
	}

	/**
	 * This method returns information about the number of bytes processed.
	 * 
	 * @return information about the number of bytes processed
	 * @see #getTotalBytes()
	 * @see #getCurrentBytes()
	 */
	public String getStatus() {
		
		StringBuffer str = new StringBuffer();
		// With no request, the handler reports idle seconds since lastIdleTime. It reports
		// "unknown" until a reply exists and bytes have been counted, for example "1024 of 4096
		// bytes processed." once they have.
		if (request == null) {
			str.append("idle " + ((System.currentTimeMillis() - lastIdleTime)/1000.0) +" sec");
		} else {
			if( (reply != null) && (currentLength > 0) ) {
				str.append(currentLength); 
				// check if the length is know if so display it.
				if (contentLength > 0) {
				    str.append( " of " ); 
					str.append( contentLength ); 
				}
				
				str.append( " bytes processed." );
			} else {
				str.append("unknown");
			}
		}
		return str.toString();
	}
	
	/**
	 * Gets remote client request context. Used in logging as prefix. Contains the client address and port
	 * and the connection.id of this handler.
	 * 
	 * @return stringbuffer in the format [CLIENT][address:port][connection.id=id]
	 */
	private StringBuffer getRequestContext(){
		StringBuffer message   = new StringBuffer();
		
		// Any failure, such as a missing socket, is logged and the partly built text is returned,
		// so naming the thread in run cannot throw.
		try {
			message.append("[CLIENT][");
			message.append( socket.getInetAddress().getHostAddress() ); 
			message.append( ":" ); 
			message.append( socket.getPort() );
			message.append( "]" );

			if (this.id != null){
				message.append( "[connection.id=" );
				message.append( this.id );
				message.append( "]" );
			}
			
		} catch(Throwable th) {
			MuseProxy.log(1, this, "[connection.id="+id+"] Partially composed connection info: "+message.toString()+". Stack trace: "+MuseProxyServerUtils.getStackTrace(th));
		}
		
		return message;
	}	
	
	public void addHttpMessagePair(HttpMessagePair httpMessagePair){
		httpMessagesTrace.add(httpMessagePair);
	}
	
	public Vector<HttpMessagePair> getHttpMessagesTrace() {
		return httpMessagesTrace;
	}	
	
	/**
	 * Indicates whether a <code>Handler</code> instance is user for proxy operations.
	 * 
	 * @return <b>true</b> if a <code>Handler</code> instance is user for proxy operations.
	 * <b>false</b> otherwise
	 */
	public boolean forProxy() {
	    if(requestHandler == null) return false;
	    
		return RequestHandlerType.PROXY.equals(requestHandler.getType());
	}	

	/**
	 * Gets the time instance as it was returned by {@link System#currentTimeMillis()}.
	 * 
	 * @return the time instance as it was returned by {@link System#currentTimeMillis()}
	 */
	public long getLastIdleTime() { return lastIdleTime; }
	
	/**
	 * Sets the network speed of a this handler.
	 * 
	 * @param bytesPerSecond number of bytes per second
	 * @see #getBytesPerSecond()
	 */
	public void setBytesPerSecond( double bytesPerSecond )
	{
		this.bytesPerSecond = bytesPerSecond;
	}
	
	/**
	 * Gets the network speed of a this handler.
	 * 
	 * @return number of bytes per second
	 * @see #setBytesPerSecond(double)
	 */
	public double getBytesPerSecond() {
		// Returns 0 unless a transfer is in progress and has counted bytes, so idle handlers do
		// not show the last rate.
		if( (request != null) && (reply != null) && (currentLength > 0) ) return bytesPerSecond;
		return 0;
	}
	
	/**
	 * Gets a unique value generated by this Handler.
	 * 
	 * @return this instance ID
	 */
	public String getId()
	{
		return this.id;
	}
	
	/**
	 * Closes the connection and prepare this instance for garbage collection.
	 */
	public void clean(){
		// May be called from another thread. Clearing runnable stops the loop in run after the
		// current request, and close() ends both connections.
		this.runnable = false;
		// request cleanup
		if( request != null ) {
			File tempFile;
			if ( (tempFile = request.getTemporaryFilePostData()) != null) {
				tempFile.delete();
			}
		}
		request = null;
		reply = null;
		this.close();
	}

	
	/**
	 * Prepares the <code>Handler</code> instance for WebSocket connection.<br>
	 * The request and reply are kept before cleaning.
	 */
	public void clean4WS(){
		// The request, reply and outbound address are kept so run can still write the access log
		// and usage event for the upgraded exchange. The outbound address must be read before
		// close() clears the relay.
		this.runnable = false;
		// request cleanup
		if( request != null ) {
			File tempFile;
			if ( (tempFile = request.getTemporaryFilePostData()) != null) {
				tempFile.delete();
			}
		}
		wsRequest = request;
		wsReply = reply;
		if(http != null){
			wsOutbound = http.getSource();
		}
		request = null;
		reply = null;
		this.close();
	}
	
	/**
	 * Appends information about this instance to the received string builder.<br/>
	 * This information includes the values of the following fields: serverIP, id, httpMessagesTrace,
	 * socket, server, request, reply, currentLength, contentLength, lastIdleTime and
	 * bytesPerSecond.
	 * 
	 * @param details a string builder to append information to
	 */
	public void appendObjectInfo(StringBuilder details) {
		
		details.append("Server IP: "             + serverIP                                                                 + "\n");
		details.append("ID: "                    + id                                                                       + "\n");
		if(httpMessagesTrace != null){
			details.append("httpMessagesTrace:" + "\n");
			for(int i = 0; i < httpMessagesTrace.size(); i++ ){
				Request req = (Request)httpMessagesTrace.get(i).getRequest();
				Reply rep = (Reply)httpMessagesTrace.get(i).getReply();
				
				if(req != null){
					String tmp = req.toString().trim();
					tmp = tmp.replace("\n", "\n\t");			
					details.append( "\t" + tmp + "\n" );
				}
				
				if(rep != null){
					String tmp = rep.toString().trim();
					tmp = tmp.replace("\n", "\n\t");
					details.append( "\t" + tmp + "\n" );
				}
			}
		}
				
		details.append("socket: "                + socket                                                                  + "\n");
		details.append("server: "                + server                                                                  + "\n");
		
		if (request != null ){
			
			details.append("request:"               + "\n");
			
			String tmp = request.toString().trim();
			tmp = tmp.replace("\n", "\n\t");			
			details.append( "\t" + tmp + "\n" );
		}else{
			details.append("request: null"          + "\n");
		}
		
		if (reply != null ){
			
			details.append("reply:"               + "\n");
			
			String tmp = reply.toString().trim();
			tmp = tmp.replace("\n", "\n\t");			
			details.append( "\t" + tmp + "\n" );
		}else{
			details.append("reply: null"          + "\n");
		}
		
		

		details.append("currentLength: "         + currentLength                                                 + "\n");
	    details.append("contentLength: "         + contentLength                                                 + "\n");
	    details.append("lastIdleTime: "          + lastIdleTime + "("
	            + MuseProxyServerUtils.formatDateToISO8601(new Date(lastIdleTime)) + ")"    + "\n");
		details.append("bytesPerSecond: "        + bytesPerSecond                                                + "\n");
		
	}
	
	
	/**
	 * @return processing time is in seconds from start till end ( or now for the case it is still processing )
	 */
	public String getProcessingTime(){
		// -1 means the current request has not finished. For example, 1500 ms prints "1.5seconds
		// [finished]".
		if( this.lastResponseDuration == -1 ){
			// request is still being processed
			long time = System.currentTimeMillis();
			return "" + (time-this.lastResponseStartTime)/1000.0 + "seconds [in progress]";
		}else{
			return "" + this.lastResponseDuration/1000.0 + "seconds [finished]"; 
		}
	}
	
	/**
	 * @return true if the last request has been served and is waiting for another client request.
	 */
	public boolean isWaitingNextClientRequest(){
	    return this.waitingNextClientRequest;
	}
	
	/**
	 * @return the number of requests served in this persistent connection.
	 */
	public int getRequestsServed(){
	    return this.requestsServed;
	}
	
	/**
	 * Registered only while waiting for a follow-up request on a persistent connection. Any read,
	 * skip or close clears the waiting flag once, then removes this listener so later reads do no
	 * extra work.
	 */
	protected class ClientInputStreamListener extends InputStreamListener{
	    
	    /**
	     * @see com.soldetix.muse.proxy.util.InputStreamListener#byteRead(int)
	     */
	    public void byteRead( int ch ){
	        // A value of -1 means end of stream. The flag stays set, so the failure that follows
	        // is treated as an idle close and not reported.
	        if( ch != -1 ){ // if not end of stream
	            this.updateAndUnregister();
	        }
	    }
	    
	    /**
	     * @see com.soldetix.muse.proxy.util.InputStreamListener#bytesRead(byte[], int, int, int)
	     */
	    public void bytesRead( byte[] b, int off, int bytesRequested, int bytesReturned ){
	        // Zero or negative means nothing was read, so the handler is still waiting.
	        if( bytesReturned > 0 ){ // if not end of stream
	            this.updateAndUnregister();
	        }
	    }
	    
	    /**
	     * @see com.soldetix.muse.proxy.util.InputStreamListener#bytesSkipped(long, long)
	     */
	    public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped){
	        this.updateAndUnregister();
	        
	    }
	    
	    /**
	     * @see com.soldetix.muse.proxy.util.InputStreamListener#streamClosed()
	     */
	    public void streamClosed(){
	        this.updateAndUnregister();
	    }
	    
	    /**
	     * Marks that the handler is no longer waiting for the next client request and
	     * removes this listener from the stream wrapper it is registered with.
	     */
	    private void updateAndUnregister(){
	        // Writes the outer handler's flag from the thread doing the read. This is the same
	        // thread that checks the flag in run.
	        Handler.this.waitingNextClientRequest = false;
	        if( this.inputStreamWrapper != null )
	            this.inputStreamWrapper.removeListener( this );
	    }
	}

	/**
	 * Gets the server associated with this <code>Handler</code> 
     *
	 * @return the <code>Server</code> associated with this <code>Handler</code>
	 */
	public Server getServer() {
		return server;
	}

	/**
	 * Gets the boolean value reflecting the fact the if a new request was reported.
	 * 
	 * @return true if a request was reported, false otherwise. 
	 */
	public boolean isRequestReported() {
		return newRequestReported;
	}

	/**
	 * Sets the boolean value reflecting the fact the if a new request was reported.
	 * 
	 * @param newRequestReported the value to be set
	 */
	public void setRequestReported(boolean newRequestReported) {
		this.newRequestReported = newRequestReported;
	}
	
	/**
	 * Gets the boolean value reflecting the fact the if a request was served.
	 * 
	 * @return true if a request was reported, false otherwise. 
	 */
	public boolean isRequestServedReported() {
		return requestServedReported;
	}

	/**
	 * Sets the boolean value reflecting the fact the if a request was served.
	 * 
	 * @param requestServedReported the value to be set
	 */
	public void setRequestServedReported(boolean requestServedReported) {
		this.requestServedReported = requestServedReported;
	}
    
	/**
	 * Sets the size of current stream from target.
	 * 
	 * @param currentLength size of current stream
     *
     */
	public void setCurrentLength(int currentLength) {
		this.currentLength = currentLength;
	}

	/**
	 * Gets the IP address of the server associated with this Handler.
	 * 
	 * @return the IP address of the server associated with this Handler
	 */
	public String getServerIP(){
		return serverIP;
	}

	/**
	 * Gets the client associated with the Handler.
	 * 
	 * @return the client associated with the Handler.
	 */
	public Client getClient() {
		return client;
	}
	
	/**
	 * Closes the connection with the client.
	 * 
	 * @throws IOException
	 */
	public void closeClient() 
		throws IOException
	{
		if(this.client == null) return;
		this.client.close();
    }
	
	/**
	 * Gets the cache instance
	 * 
	 * @return the cache instance
	 */
	public Cache getCache(){
		return this.cache;
	}

	/**
	 * Gets the HttpRelay instance
	 * 
	 * @return the HttpRelay instance
	 */
	public HttpRelay getHttpRelay(){
		return this.http;
	}


	public HttpRelay updateHttpRelay( HttpRelay http ){
		this.http = http;
		return this.http;
	}

	/**
	 * Sets the HttpRelay instance
	 * 
	 * @param http the HttpRelay instance
	 */
	public void setHttpRelay( HttpRelay http ){
		this.http = http;
	}

	/**
	 * Gets the Reply instance
	 * 
	 * @return the Reply instance
	 */
	public Reply getReply(){
		return this.reply;
	}
	
	
	/**
	 * Sets the Reply instance
	 * 
	 * @param reply the Reply instance
	 */
	public void setReply( Reply reply ){
		this.reply = reply;
	}
	
	/**
	 * Gets the Socket instance
	 * 
	 * @return the Socket instance
	 */
	public Socket getSocket(){
		return socket;
	}
	
	private String getCorrectedErrorMessage(Throwable throwable)
	{
        if(throwable == null)
        {
            return null;
        }
        
        String exceptionErrorMessage = MuseProxyServerUtils.getMessage(throwable);    
        
        if(exceptionErrorMessage == null)
        {
            return null;
        }
        
        //complete the error message with a "." at the end if needed
        if(exceptionErrorMessage != null && exceptionErrorMessage.length() > 0)
        {
            // Adds a period after a final letter or digit. "Connection refused" becomes
            // "Connection refused.", while "Read timed out." and an empty string are returned
            // unchanged. CLIENT_ABORTED_CONNECTION already ends with a period, so the equals()
            // test in run still matches after this correction.
            int length = exceptionErrorMessage.length();
            char lastChar = exceptionErrorMessage.charAt(length-1);
            if(Character.isLetterOrDigit(lastChar))
            {
                exceptionErrorMessage += ".";
            }      
        }      
        
        return exceptionErrorMessage;
	}
	
	public boolean isHandlingWebSocket()
	{
		try
		{
			// True only when the reply upgrades to "websocket" and the request has a
			// Sec-WebSocket-Key. Any exception while checking counts as not WebSocket.
			if(request == null || reply == null || this.reply.isUpgradeToResponse("websocket") == false || !request.containsHeaderField("Sec-WebSocket-Key"))
			{
				return false;		
			}	
			return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
    public boolean isHandlingWebSocket( Request localRequest, Reply localReply )
    {
        try
        {
            if(localRequest == null || localReply == null || localReply.isUpgradeToResponse("websocket") == false || !localRequest.containsHeaderField("Sec-WebSocket-Key"))
            {
                return false;       
            }   
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
    }
}
