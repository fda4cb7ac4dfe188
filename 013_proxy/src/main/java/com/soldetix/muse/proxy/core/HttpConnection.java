/*
 * Base for HTTP connections whose subclasses decide how the socket is opened; requests are written
 * to and replies read from the wrapped streams.
 */
package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class represents a HTTP connection to the destination server.
 *
 *
 */
abstract class HttpConnection extends Connection implements HttpRelay {

  public HttpConnection() {}

  HttpConnection(String host, int port, InetAddress source) throws IOException {
		super(host, port, source);
    try {
      // The subclass hook must assign socket; any exception it throws is rethrown as an
      // IOException with it as cause, and a null socket afterwards also fails construction.
      createAndConnectToSocket(host, port, source);
    } catch (Exception e) {
      throw new IOException(e);
    }
		if (socket == null) {
			  throw new IOException("A problem was detected trying to connect to socket [" + host + ":" + port + "].");
		}
		setupInputAndOutputStreams(socket);
  }
  
  public HttpConnection(Socket s) throws IOException {
    super(s);
  }

  public void sendRequest(Object owner, Request request) throws IOException, RetryRequestException {
    request.write(getOutputStream());
  }

  public Reply recvReply(Object owner, Request request) throws IOException, RetryRequestException {
    // The reply is parsed from the wrapped input, so input listeners see its bytes.
    Reply reply = new Reply(getInputStream());
    reply.read();
    return reply;
  }

  protected abstract void createAndConnectToSocket(String host, int port, InetAddress source) throws Exception;
}
