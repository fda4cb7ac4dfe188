/*
 * Connection used for SSL interception that opens its socket as a TLS connection to the target,
 * handing optional client-side TLS settings to the socket factory.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;

import java.io.IOException;
import java.net.InetAddress;

/**
 * DecryptedHttps is a special type of connection created when the proxy
 * has to perform SSL interception.
 */
public class DecryptedHttps extends Http {

  /**
   * Leaves every client TLS setting null, so the factory receives null for all five of them.
   */
  public DecryptedHttps(Object owner, DecryptedHttpsPool connectionsPool, InetAddress source, String host, int port) 
  throws IOException {
    super(owner, connectionsPool, source, host, port);
  }
  
  public DecryptedHttps(Object owner, DecryptedHttpsPool connectionsPool, InetAddress source, String host, int port, boolean usesProxy) 
  throws IOException {
    super(owner, connectionsPool, source, host, port, usesProxy);
  }

  /**
   * Client-side TLS options passed unchanged to the socket factory: enabled protocols, protocol
   * name, key store and its password, and enabled ciphers as raw bytes.
   */
  private String[] sslClientEnabledProtocols = null;
  private String sslClientProtocol = null;
  private String clientKeyStore = null;
  private String clientKeyStorePwd = null;
  private byte[] sslClientEnabledCiphers = null;

  public DecryptedHttps(Object owner, DecryptedHttpsPool connectionsPool, InetAddress source, String host, int port, boolean usesProxy,
      String[] sslClientEnabledProtocols, String sslClientProtocol, String clientKeyStore, String clientKeyStorePwd, byte[] sslClientEnabledCiphers)
  throws IOException {
    super(owner, connectionsPool, source, host, port, usesProxy);
    this.sslClientEnabledProtocols = sslClientEnabledProtocols;
    this.sslClientProtocol = sslClientProtocol;
    this.clientKeyStore = clientKeyStore;
    this.clientKeyStorePwd = clientKeyStorePwd;
    this.sslClientEnabledCiphers = sslClientEnabledCiphers;
  }
  
  /**
   * Overrides the connect hook; it only assigns socket from the factory and does not wrap its
   * streams.
   */
  protected void createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {
    socket = HttpSocketFactory.createAndConnectToDecryptedSSLSocket(host, port, source, sslClientEnabledProtocols, sslClientProtocol, clientKeyStore, clientKeyStorePwd, sslClientEnabledCiphers);
  }
}
