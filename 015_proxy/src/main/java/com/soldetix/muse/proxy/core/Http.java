/*
 * Represents an outbound connection to a target server or upstream proxy. It sends one Request and
 * reads its Reply, and it tracks an owner, a persistence flag and a last-access time so a pool can
 * reuse it. sendRequest checks the owner, records the URL and attaches a counting output listener,
 * then calls send, which rewrites headers and the request line before writing. recvReply makes the
 * same owner check and calls recv, which parses the reply and sets persistence from its headers.
 * If a connection marked persistent fails, the flag is cleared and RetryRequestException is
 * thrown; otherwise the IOException propagates.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

public class Http extends HttpConnection {

	/**
	 * When non-null, the pool supplies the Proxy-Connection setting and decides closability, and
	 * close removes this connection from it.
	 */
	private ConnectionsPool connectionsPool = null;
    protected InetAddress source = null;
    protected String host;
    protected int port;
    protected boolean usesProxy = false;
    /**
     * persistent is set by recv from the reply headers and cleared by any failure or reallyClose;
     * closed makes super.close run at most once.
     */
    private boolean persistent = false, closed = false;
    private long lastAccessedTime = System.currentTimeMillis();
    /**
     * Guarded by lock; toString reads it to print "pending".
     */
    private String lastRequestURL = null;
    /**
     * The object allowed to send and receive. Null means the connection is free, and the first
     * sendRequest or recvReply caller claims it; reset clears it again.
     */
    private Object owner = null;
    private Object lock = new Object();
    
    /**
     * When true, send adds "Proxy-Connection: Keep-Alive". It stays true unless the pool or the
     * TARGET_PROXY_CONNECTION option says otherwise.
     */
    private boolean targetProxyConnection = true; 

    /**
     * Sets only the owner, the pool and the Proxy-Connection setting; host, port, source and
     * usesProxy keep their defaults.
     */
    public Http(Object owner, ConnectionsPool connectionsPool) {
        this.owner = owner;
        this.connectionsPool = connectionsPool;
        if(connectionsPool != null) {
        	targetProxyConnection = connectionsPool.isTargetProxyConnection();
        } else {
        	// The option is read only when there is no pool. A missing or blank value keeps true;
        	// any other value is true only if it equals "true" ignoring case, so "yes" gives
        	// false.
        	String tmp = MuseProxy.getOptions().getString("TARGET_PROXY_CONNECTION");
        	if (tmp != null && tmp.trim().length() > 0) {
        		targetProxyConnection = Boolean.valueOf(tmp).booleanValue();
        	}
        }
    }

    public Http(Object owner, ConnectionsPool connectionsPool,
			InetAddress source, String host, int port) throws IOException {
        // usesProxy is false here, so send writes the path form of the request line rather than
        // the full URL.
        this(owner, connectionsPool, source, host, port, false);
        
    }
    

	public Http(Object owner, ConnectionsPool connectionsPool,
			InetAddress source, String host, int port, boolean usesProxy) throws IOException {
		super(host, port, source);
		this.owner = owner;
		this.connectionsPool = connectionsPool;
		this.source = source;
		this.host = host;
		this.port = port;
		this.usesProxy = usesProxy;
		if(connectionsPool != null) {
			targetProxyConnection = connectionsPool.isTargetProxyConnection();
		} else {
			String tmp = MuseProxy.getOptions().getString("TARGET_PROXY_CONNECTION");
			if (tmp != null && tmp.trim().length() > 0) {
				targetProxyConnection = Boolean.valueOf(tmp).booleanValue();
			}
		}
	}

    @Override
    public void sendRequest(Object owner, Request request)throws IOException, RetryRequestException
    {
        // The claim happens under lock, so when two callers race for a free connection only the
        // first becomes the owner and the other fails the identity check below.
        synchronized(lock)
        {
            if(this.owner == null)
                this.owner = owner;
        }

        // This is an identity comparison. A different requester gets a retry signal rather than a
        // plain I/O failure.
        if(this.owner != owner)
        {
            // Bit 8 of the logging level gates this debug output; every log call in the class uses
            // the same test.
            if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                MuseProxy.log(8, owner,"Requester is not authorized to send the request.");

            throw new RetryRequestException("");
        }

        synchronized(lock){
            lastRequestURL = null;
            if(request != null)
                lastRequestURL = request.getURL();
        }

       	// Clears counting listeners left from the previous exchange, including the input listener
       	// recv attached, before this request's listener is added.
       	removeCountingInputStreamListeners();
       	removeCountingOutputStreamListeners();
       	// Falls back to the configured source address when the local address is unknown; both IPs
       	// may still be null.
       	String ipString = this.getLocalServerIpAddress();
        if (ipString == null && this.source != null) {
        	ipString = this.source.getHostAddress();
        }
        String serverIPAddress = ipString;
        String remoteIPAddress = this.getInetAddress().getHostAddress();
   		OutputStreamListenerMessage outputStreamListenerMessage =
   				new OutputStreamListenerMessage(request, serverIPAddress, remoteIPAddress, ConnectionType.TARGET);
   		addOutputStreamListener(outputStreamListenerMessage );

   		try {
   			send(request);
   		} catch(IOException e) {
   			// A keep-alive connection that fails on write is marked non-persistent and reported as
   			// retryable. A non-persistent one rethrows the original error.
   			lastAccessedTime = System.currentTimeMillis();

   			if(persistent) {
   				persistent = false;
   				String message = "RETRY SENT ";
   				if(request != null)
   					message += request.getURL();

   				if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                    MuseProxy.log(8, owner, message);
   				throw new RetryRequestException();
   			} else
   				throw e;
   		} finally {
   			// Removing the listener in finally keeps it from outliving this request, whether or
   			// not the write succeeded.
   			removeOutputStreamListener(outputStreamListenerMessage );
   		}
    }

    @Override
    public Reply recvReply(Object owner, Request request)throws IOException, RetryRequestException
    {
        // Applies the same claim-or-reject rule on owner as sendRequest.
        if(this.owner == null)
            this.owner = owner;
        else
        if(this.owner != owner)
        {
            if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                MuseProxy.log(8, owner,"Requester is not authorized to receive a response.");

            throw new RetryRequestException();
        }

        // Reads only on an open connection with a request. Otherwise it falls through to the
        // "RETRY CLOSED" path below, which also asks for a retry.
        if(!closed && (request != null))
        {
            try{
                return recv(request);
            }catch(IOException e){
                lastAccessedTime = System.currentTimeMillis();

                // Retry is reserved for connections that were persistent; a fresh connection
                // reports the real error.
                if(persistent)
                {
                    persistent = false;
                    String message = "RETRY RECV ";
                    if(request != null)
                        message += request.getURL();

                    if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                        MuseProxy.log(8, owner, message);
                    throw new RetryRequestException();
                } else
                    throw e;
            }
        }

        String message = "RETRY CLOSED ";
        if(request != null)
            message += request.getURL();

        if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
            MuseProxy.log(8, owner, message);

        throw new RetryRequestException();
    }

    public void reallyClose()throws IOException{
        // Clearing persistent first makes close take the branch that actually closes the socket,
        // instead of just releasing the owner.
        persistent = false;

        if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
            MuseProxy.log(8, owner, "REALLY CLOSE \""+this+"\". [hash="+hashCode()+"]");

        close();

    }

    /**
     * With a pool, the pool decides. Without one, the result is true only when the connection is
     * persistent and forOwner is the very object that owns it.
     */
    public boolean checkPersistentClosable(Object forOwner)
    {
    	if(connectionsPool != null) {
    		return connectionsPool.checkPersistentClosable(this, forOwner);
    	} else {
    		if(persistent)
    			if(owner != null && owner == forOwner)
    				return true;
    			else
    				return false;
    		else
    			return false;
    	}
    }

    @Override
    public void close()throws IOException{
        lastAccessedTime = System.currentTimeMillis();
        // A persistent connection stays open; it only logs "DONE" and then reset releases the
        // owner for reuse.
        if(persistent){
            if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                MuseProxy.log(8, owner, "DONE "+this+". [hash="+hashCode()+"]");
        }else{
            // The connection is removed from the pool before its socket is closed, so the pool
            // cannot hand out a closing connection.
            if(connectionsPool != null)
            	connectionsPool.cacheRemove(this);

            if(!closed)
            {
                super.close();

                closed = true;
            }

            if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                MuseProxy.log(8, owner, "CLOSE \""+this+"\". [hash="+hashCode()+"]");
        }

        // Runs in both branches, so after any close the connection has no owner.
        reset();
    }

    private void send(Request request)throws IOException{
        lastAccessedTime = System.currentTimeMillis();

        if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
            MuseProxy.log(8, owner, "SEND "+request.getURL());

        // The client's Proxy-Connection header is always dropped; it is re-added below only when
        // targetProxyConnection is set.
        request.removeHeaderField("Proxy-Connection");

        // non-websocket requests are always sent with a keep-alive connection header
		if (!Boolean.valueOf((String)request.getAttribute("UseWebsocket")).booleanValue()) {
			request.removeHeaderField("Connection");
			request.removeHeaderField("Keep-Alive");
			
			request.setHeaderField("Connection", "keep-alive");
		}
        
        if (this.targetProxyConnection) {
    		request.setHeaderField("Proxy-Connection", "Keep-Alive");
    	}
        
        // Fills Host from the request's host only if the client sent none.
        if (!request.containsHeaderField("Host")) {
	    	request.setHeaderField("Host", request.getHost());
	        }
        
        // rebuild the request line, using the full URL when going through a proxy
        String oldStatusLine = request.statusLine;
        	
        // Example: command GET and usesProxy true give "GET " + full URL + " HTTP/1.0" when no 1.1
        // signal is found; without a proxy, getFile() replaces the URL.
        StringBuffer head = new StringBuffer();
        head.append(request.getCommand());
        head.append(" ");
        	
        if(usesProxy) {
        	head.append(request.getURL());
        } else {
        	head.append(request.getFile());
        }
        	
        head.append(" ");
    	// isHTTPOneDotOneRequest may remove the Rwp-HV header, and it runs before the write, so
    	// that header is not sent when removed.
    	if (isHTTPOneDotOneRequest(request)) {
    		head.append("HTTP/1.1");
    	} else {
    		head.append("HTTP/1.0");
    	}
	    // The rebuilt line replaces statusLine only for this write. The Request keeps its original
	    // line afterwards.
	    request.statusLine = head.toString();

        if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
            MuseProxy.log(8, owner, "WROTE REQUEST: "+request.toString());

        request.write(getOutputStream());

        request.statusLine = oldStatusLine;
        
        lastAccessedTime = System.currentTimeMillis();
    }

    private Reply recv(Request request)throws IOException, RetryRequestException{


        lastAccessedTime = System.currentTimeMillis();
        // The input listener is attached before reply.read() so it is in place while the reply is
        // parsed; the next sendRequest removes it.
        Reply reply = new Reply(getInputStream());
        
       	String ipString = this.getLocalServerIpAddress();
        if (ipString == null && this.source != null) {
        	ipString = this.source.getHostAddress();
        }
        String serverIPAddress = ipString;
        String remoteIPAddress = this.getInetAddress().getHostAddress();
   		InputStreamListenerMessage inputStreamListenerMessage =
  				new InputStreamListenerMessage(reply, serverIPAddress, remoteIPAddress, ConnectionType.TARGET);
  		addInputStreamListener(inputStreamListenerMessage);
        try{
            reply.read();
        }catch(MissingStatusLineException e){
            // A reply with no status line is returned as read. Persistence is left unchanged and
            // no 100-Continue handling happens.
            MuseProxy.log(4, owner, e.getMessage()+", assuming HTTP/1.0 200 OK");
            //workaround for missing status line in the http header
            return reply;
        }
        
        String statusLine = reply.getStatusLine();
        // An empty status line means nothing came back. A reused keep-alive connection asks for a
        // retry; a fresh one fails with an IOException.
        if ( (statusLine == null) || (statusLine.length() == 0)) {
            if(persistent)
            {

                persistent = false;
                String message = "RETRY SENT ";
                if(request.getURL() != null)
                    message += request.getURL();

                if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                    MuseProxy.log(8, owner, message);
                throw new RetryRequestException();
            } else
                throw new IOException("Connection with remote target closed unexpectedly before any response. Please try again later.");
        }
        
        // Persistence rules: "Proxy-Connection: keep-alive" (exact, ignoring case) on any
        // protocol; or HTTP/1.1 with neither header; or HTTP/1.1 whose Connection contains
        // "keep-alive". Example: an HTTP/1.0 reply with "Connection: keep-alive" gives false, and
        // HTTP/1.1 with "Connection: close" gives false.
        if (reply.containsHeaderField("Proxy-Connection") && reply.getHeaderField("Proxy-Connection").equalsIgnoreCase("keep-alive")) {
        	persistent = true;
        } else if(
                  ((reply.getProtocol().indexOf("1.1")!=-1) && !reply.containsHeaderField("Connection") && !reply.containsHeaderField("Proxy-Connection"))
                 ) {
        	persistent = true;
        } else if (((reply.getProtocol().indexOf("1.1")!=-1) && reply.containsHeaderField("Connection") && (reply.getHeaderField("Connection").toLowerCase(Locale.ROOT).indexOf("keep-alive") != -1))) {
        	persistent = true;
        }
        else{
        	persistent = false;
        }

            if((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & 8)== 8))
                MuseProxy.log(8, owner, "persistent="+persistent+".RECV "+reply.toString());

        // A 100 Continue is an interim reply. It is discarded, and the next reply is read from the
        // same stream by recursion.
        if(reply.getStatusCode() == 100)
            reply = recv(request);



        lastAccessedTime = System.currentTimeMillis();
        return reply;
    }

    @Override
    public String toString()
    {
        // Example output: "SERVER host:port -  pending" or, after 2500 ms idle, "SERVER host:port
        // - idle 2.5 sec". Non-persistent connections show only the host and port.
        StringBuffer buf = new StringBuffer();

        buf.append("SERVER ");
        buf.append(getHostPort());

        if(isPersistent())
        {
            buf.append(" - ");
            synchronized(lock)
            {
                if(lastRequestURL != null)
                    buf.append(" pending");
                else
                    buf.append("idle " + (System.currentTimeMillis() - lastAccessedTime) / 1000.0 + " sec");
            }
        }

        return buf.toString();
    }

    
    public void reset()
    {
        // Clears the owner under the same lock sendRequest uses to claim it, so the next requester
        // can take the connection.
        synchronized(lock)
        {
            owner = null;
        }
    }

    @Override
    public InetAddress getSource()
    {
        return source;
    }

    public String getHost()
    {
        return host;
    }

    @Override
    public int getPort()
    {
        return port;
    }

    public long getLastAccessedTime()
    {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(long lastAccessedTime){
    	this.lastAccessedTime = lastAccessedTime;
    }
    
    public boolean isPersistent()
    {
        return persistent;
    }
    
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	
	public Object getOwner()
    {
        return owner;
    }

    public void setOwner(Object owner)
    {
		this.owner = owner;
	}
    
    /**
	 * <p>Method that returns whether this request is a HTTP/1.1 request or not based on several headers.
	 * @param request The <code>HTTP</code> request.
	 */
	private boolean isHTTPOneDotOneRequest(Request request)
    {
		// return true if this is a range or a websocket request
		if (
				(request.getHeaderField("Range") != null)
				||
				(request.getHeaderField("Sec-WebSocket-Key") != null)
			) {
			return true;
		}
		
		// check the Rwp-HV to see if this is a HTTP/1.1
		String hv = request.getHeaderField("Rwp-HV");
		// Reached only when neither Range nor Sec-WebSocket-Key is present. Here Rwp-HV is removed
		// whatever its value, and only "1.1" selects HTTP/1.1.
		if(hv != null) {
			request.removeHeaderField("Rwp-HV");
			if(hv.equals("1.1"))
				return true;
		}
		
		// check if the protocol is HTTP/1.1
		NavigationSession ns = request.getNavigationSession();
		// Falls back to the navigation session's HV property when the request itself gives no
		// signal.
		if (ns != null) {
			if ("1.1".equals(ns.getProperty("HV", false))) {
				return true;
			}
		}
		
		// Without any signal, the request line uses HTTP/1.0.
		return false;
    }
	
	/**
	 * <p>Creates the actual socket.
	 */
	@Override
	protected void createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {
		// Called from init in the superclass, which then checks that the socket is non-null and
		// sets up its streams.
		socket = HttpSocketFactory.createAndConnectToSocket(host, port, source);
	}
}
