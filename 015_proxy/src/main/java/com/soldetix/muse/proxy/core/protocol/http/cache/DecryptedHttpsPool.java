/*
 * Opens decrypted HTTPS connections for the base pool: reuse through a proxy follows the
 * TUNNEL_KEEP_ALIVE option, while direct connections are always reusable. When a proxy is used and
 * the parameters carry both a request and proxy details, it builds a tunnel connection, otherwise
 * a direct decrypted one, and init() runs on either before openHttp gets it.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

public class DecryptedHttpsPool extends ConnectionsPool {

  @Override
  public boolean canReuseConnection(boolean useProxy) {
    // when useProxy = true then reuse depends on the TUNNEL_KEEP_ALIVE option
    if (useProxy) {
      try {
        return (MuseProxy.getOptions().getBoolean("TUNNEL_KEEP_ALIVE"));
      } 
      catch (Exception ex) {
        // A missing or unreadable option counts as no reuse, so openHttp then always creates a new
        // tunnel.
        return false;
      }
    } 
    else {
      return true;
    }
  }

  @Override
  public boolean isTunnel(boolean useProxy) {
    // Reporting a tunnel makes the base openHttp add the resolved proxy address and port to the
    // cache key and look up by the request's host.
    return useProxy;
  }
 

  @Override
  protected Http createConnection(Object applicationObject, ConnectionsPool connectionsPool, InetAddress source, String host, int port, boolean isProxy, Map<String, Object> additionalParameters) throws IOException {
    Http http;

    String sslClientEnabledProtocols[] = null;
    String sslClientProtocol = null;
    String clientKeyStore = null;
    String clientKeyStorePwd = null;
    byte sslClientEnabledCiphers[] = null;
    // With a null map, every SSL setting stays null.
    if (additionalParameters != null) {
      sslClientEnabledProtocols = (String[])additionalParameters.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
      sslClientProtocol = (String)additionalParameters.get("SSL_CLIENT_PROTOCOL");
      clientKeyStore = (String)additionalParameters.get("CLIENT_KEYSTORE");
      clientKeyStorePwd = (String)additionalParameters.get("CLIENT_KEYSTORE_PWD");
      sslClientEnabledCiphers = (byte[])additionalParameters.get("SCEC");
    }

    if (isProxy && additionalParameters != null) {
      Request request = (Request)additionalParameters.get("REQUEST");
      Map<String, Object> proxyDetails = (Map<String, Object>)additionalParameters.get("PROXY_DETAILS");

      if (request != null && proxyDetails != null) {
        boolean secureTunnel = true;
        // When SECURE_TUNNEL is absent, the tunnel defaults to secure.
        Boolean bSecureTunnel = (Boolean)additionalParameters.get("SECURE_TUNNEL");
        if(bSecureTunnel != null) {
          secureTunnel = bSecureTunnel.booleanValue();
        }
        http = new DecryptedHttpsTunnel(applicationObject, connectionsPool, request, proxyDetails, sslClientEnabledProtocols, sslClientProtocol, clientKeyStore, clientKeyStorePwd, secureTunnel, sslClientEnabledCiphers);
        http.init();
        return http;
      }
    }

    // Also reached when isProxy is true but the request or proxy details are missing; the cast
    // holds when openHttp passes this pool.
    http = new DecryptedHttps(applicationObject, (DecryptedHttpsPool) connectionsPool, source, host, port, isProxy, sslClientEnabledProtocols, sslClientProtocol, clientKeyStore, clientKeyStorePwd, sslClientEnabledCiphers);
    http.init();
    return http;
  }
}
