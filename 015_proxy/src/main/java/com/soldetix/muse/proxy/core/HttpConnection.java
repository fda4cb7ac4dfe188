/*
 * An abstract base for HTTP connections that leaves socket creation to subclasses. init calls
 * createAndConnectToSocket and wraps any failure in an IOException naming the source and target.
 * It rejects a null socket, then sets up the streams. The default sendRequest writes the request
 * unchanged, and the default recvReply reads exactly one reply.
 */
package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

abstract class HttpConnection extends Connection implements HttpRelay {

	public HttpConnection() {
		super();
	}
	
    HttpConnection(String host, int port, InetAddress source) throws IOException {
    	super(host, port, source);
    }

    public HttpConnection(Socket s) throws IOException {
        super(s);
    }

    private String msgTarget() {
    	
    	String msg = "";
    	
    	if (this.source != null) {
    		try {
    			msg = "[source.ip=" + this.source.getHostAddress() + "] ";
    		} catch (Exception e) {
    		}
    	}
    	
    	msg = msg + "[target.hostPort=" + host + ":" + port + "] ";
    	
    	return msg;
    }
    
	@Override
    public void init() throws IOException {
		try {
			this.createAndConnectToSocket(this.host, this.port, this.source);
		} catch (Exception e) {
	        // Keeps the original exception as the cause while prefixing the source and target.
	        throw new IOException(this.msgTarget() + "connection generated " + e.toString(), e);
		}
		
        // A subclass may return without assigning socket, so this check stops stream setup from
        // running on null.
        if (super.socket == null) {
            throw new IOException("A problem was detected trying to connect to socket [" + host + ":" + port + "].");
        }

        setupInputAndOutputStreams(socket);
    }

	@Override
    public void sendRequest(Object owner, Request request) throws IOException, RetryRequestException {
        request.write(getOutputStream());
    }

	@Override
    public Reply recvReply(Object owner, Request request) throws IOException, RetryRequestException {
        Reply reply = new Reply(getInputStream());
        reply.read();

        return reply;
    }

    /**
     * <p>Creates the actual socket that will be used by the HttpConnection class.
     * <p>
     * Intended to be implemented by child classes.
     */
    protected abstract void createAndConnectToSocket(String host, int port, InetAddress source) throws Exception;
}
