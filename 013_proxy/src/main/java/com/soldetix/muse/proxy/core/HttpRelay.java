package com.soldetix.muse.proxy.core;

import java.io.IOException;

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
}
