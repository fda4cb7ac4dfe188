/*
 * Declares a single callback that processes a Server-Sent Events stream for one request and its
 * reply.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;

import java.io.InputStream;
import java.util.Observer;

/**
 * Handles the processing of Server-Sent Events streams.
 */
public interface SSEHandler {

  /**
   * Returns nothing, so an implementation's effects can only reach the caller through the objects
   * passed in.
   */
  void process(Request request, Reply reply, HttpRelay relay, Handler handler, Observer observer, InputStream rawInputStream);

}
