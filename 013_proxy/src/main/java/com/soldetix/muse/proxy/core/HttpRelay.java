package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Relays HTTP requests and replies to the destination server.
 *
 *
 */
public interface HttpRelay {

  /**
   * Used to send a request and to receive the corresponding reply
   */
  public void sendRequest(Object owner, Request request) throws IOException, RetryRequestException;
  /**
   * Reads the reply to the request already written by sendRequest.
   */
  public Reply recvReply(Object owner, Request request) throws IOException, RetryRequestException;

  public void close() throws IOException;

  /**
   * Connects to the target; the constructors only store where to connect.
   */
  public void init() throws IOException;

  /**
   * The local address the connection is made from.
   */
  public InetAddress getSource();
}
