/*
 * Wraps a socket to a destination server so that every byte read or written passes through stream
 * wrappers that can carry listeners, and lets callers attach, detach and bulk-remove those
 * listeners. A connection is built either from an open socket, which is wrapped at once, or from a
 * target host, port and local address, in which case a subclass must open the socket and then call
 * setupInputAndOutputStreams. Until that call the wrapper fields stay null, so listener changes
 * are ignored and the stream getters return null.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.InputStreamListener;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.InputStreamWrapper;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.OutputStreamListener;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * This class represents a generic connection to the destination server.
 *
 */
public class Connection {

  /**
   * Set by the socket constructor or by a subclass once it connects; getInetAddress, getPort,
   * toString and setTimeout call it directly, so they need a socket to be present.
   */
  protected Socket socket = null;
  /**
   * After setup this holds the wrapper rather than the socket's raw stream, so anything reading
   * through in is seen by the input listeners.
   */
  protected InputStream in = null;
  private InputStreamWrapper inputStreamWrapper = null;
  protected OutputStream out = null;
  private OutputStreamWrapper outputStreamWrapper = null;

  /**
   * Host address of the local interface the socket is bound to, filled from the socket when one is
   * given; the setter can replace it.
   */
  private String localServerIpAddress = null;

  /**
   * The target fields are filled only by the host/port constructor or by subclasses; a connection
   * built from a socket alone gives "null:-1" from getHostPort.
   */
  protected String host = null;
  protected int port = -1;
  protected InetAddress source = null;

  Connection() {
  }

  /**
   * The streams are wrapped before anything else, so listeners can be registered as soon as
   * construction returns.
   */
  Connection(Socket socket) throws IOException {
    this.socket = socket;
    setupInputAndOutputStreams(socket);

    if (socket != null) {
      InetAddress localAddress = socket.getLocalAddress();
      if (localAddress != null) {
        localServerIpAddress = localAddress.getHostAddress();
      }
    }
  }

  /**
   * Only stores the target and the local address; the subclass must create the socket and call
   * setupInputAndOutputStreams itself.
   */
  Connection(String host, int port, InetAddress source) throws IOException {
    this.host = host;
    this.port = port;
    this.source = source;
  }

  public String getHostPort() {
    return host + ":" + port;
  }

  /**
   * Replaces each raw stream with its wrapper while also keeping the wrapper in its own field: in
   * and out serve reading and writing, and the wrapper fields serve listener management.
   */
  protected void setupInputAndOutputStreams(Socket socket) throws IOException {
    in = socket.getInputStream();
    inputStreamWrapper = new InputStreamWrapper(in);
    in = inputStreamWrapper;

    out = socket.getOutputStream();
    outputStreamWrapper = new OutputStreamWrapper(out);
    out = outputStreamWrapper;
  }

  public void addInputStreamListener(InputStreamListener inputStreamListener) {
    if (inputStreamWrapper != null) {
      inputStreamWrapper.addListener(inputStreamListener);
    }
  }

  public void removeInputStreamListener(InputStreamListener inputStreamListener) {
    if (inputStreamWrapper != null) {
      inputStreamWrapper.removeListener(inputStreamListener);
    }
  }

  public void addOutputStreamListener(OutputStreamListener outputStreamListener) {
    if (outputStreamWrapper != null) {
      outputStreamWrapper.addListener(outputStreamListener);
    }
  }

  public void removeOutputStreamListener(OutputStreamListener outputStreamListener) {
    if (outputStreamWrapper != null) {
      outputStreamWrapper.removeListener(outputStreamListener);
    }
  }

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  /**
   * Closing a connection that is already closed or has no socket does nothing. For plain sockets
   * both directions are shut down first, so the peer sees end of stream before the socket is
   * released; SSL sockets skip that step and are closed directly.
   */
  public void close() throws IOException {
    if (socket != null && !socket.isClosed()) {
      if (!(socket instanceof SSLSocket)) {
        socket.shutdownOutput();
        socket.shutdownInput();
      }
      socket.close();
    }
  }

  public Socket getSocket() {
    return socket;
  }

  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  public String toString() {
    return (getInetAddress().getHostAddress() + ":" + getPort());
  }

  public void setTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public void setLocalServerIpAddress(String localServerIpAddress) {
    this.localServerIpAddress = localServerIpAddress;
  }

  public String getLocalServerIpAddress() {
    return localServerIpAddress;
  }

  public InputStreamWrapper getInputStreamWrapper() {
    return inputStreamWrapper;
  }

  public OutputStreamWrapper getOutputStreamWrapper() {
    return outputStreamWrapper;
  }

  /**
   * Unlike getInetAddress, this copes with a missing or unconnected socket and returns null in
   * either case.
   */
  public String getRemoteAddress() {
    String remoteIPAddress = null;
    if (socket != null) {
      InetAddress inetAddress = socket.getInetAddress();
      if (inetAddress != null) {
        remoteIPAddress = inetAddress.getHostAddress();
      }
    }
    return remoteIPAddress;
  }

  /**
   * Removes the InputStreamListener which is added to the stream in order to count the bytes read.
   */
  public void removeCountingInputStreamListeners() {
    // The lock on the wrapper is held while scanning, so code synchronizing on the same wrapper
    // cannot change its listeners meanwhile. Only listeners of the message type are removed; any
    // other listener stays attached.
    InputStreamWrapper inputStreamWrapper = getInputStreamWrapper();
    if (inputStreamWrapper == null) {
      return;
    }
    try {
      synchronized (inputStreamWrapper) {
        Vector<InputStreamListener> inputStreamListeners = inputStreamWrapper.getListeners();
        Iterator<InputStreamListener> iterator = inputStreamListeners.iterator();
        while (iterator.hasNext()) {
          InputStreamListener inputStreamListener = iterator.next();
          if (inputStreamListener instanceof InputStreamListenerMessage) {
            inputStreamWrapper.removeListener(inputStreamListener);
          }
        }
      }
    } catch (Throwable th) {
      // Any failure is logged and swallowed, so a caller tearing the connection down carries on;
      // only the reported byte counts may be off.
      MuseProxy.log
      (
        2,
        this,
        "An error occured while trying to remove the InputStreamListeners "
        + "which count the bytes from the stream, so the Traffic reported "
        + "through JMX might be affected: "
        + MuseProxyServerUtils.getStackTrace(th)
      );
    }
  }


  /**
   * Removes the OutputStreamListener which is added to the stream in order to count the bytes written.
   */
  public void removeCountingOutputStreamListeners() {
    // Mirrors the input-side removal for the output wrapper, under the output wrapper's own lock.
    OutputStreamWrapper outputStreamWrapper = getOutputStreamWrapper();
    if (outputStreamWrapper == null) {
      return;
    }
    try {
      synchronized (outputStreamWrapper) {
        Vector<OutputStreamListener> outputStreamListeners = outputStreamWrapper.getListeners();
        Iterator<OutputStreamListener> iterator = outputStreamListeners.iterator();
        while (iterator.hasNext()) {
          OutputStreamListener outputStreamListener = iterator.next();
          if (outputStreamListener instanceof OutputStreamListenerMessage) {
            outputStreamWrapper.removeListener(outputStreamListener);
          }
        }
      }
    } catch (Throwable th) {
      MuseProxy.log
      (
        2,
        this,
        "An error occured while trying to remove the OutputStreamListeners "
        + "which count the bytes from the stream, so the Traffic reported "
        + "through JMX might be affected: "
        + MuseProxyServerUtils.getStackTrace(th)
      );
    }
  }
}
