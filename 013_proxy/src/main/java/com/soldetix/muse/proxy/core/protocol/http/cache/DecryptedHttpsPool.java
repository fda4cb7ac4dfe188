/*
 * Supplies the connection objects for the pool of decrypted HTTPS connections, either a tunnel
 * through an upstream proxy or a direct DecryptedHttps connection.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

public class DecryptedHttpsPool extends ConnectionsPool
{

  protected Http createConnection(Object owner, ConnectionsPool connectionsPool, InetAddress source, String host, int port, boolean usesProxy, Map<String, Object> additionalParameters) throws IOException
  {
    // The tunnel is built only when a proxy is used and additionalParameters is present, taking
    // its REQUEST and PROXY_DETAILS entries; if usesProxy is true but the parameters are null, the
    // direct branch runs with usesProxy passed on.
    if ( usesProxy && additionalParameters!=null )
    {
      Request request = (Request) additionalParameters.get("REQUEST");
      Map<String, Object> proxyDetails = (Map<String, Object>) additionalParameters.get("PROXY_DETAILS");

      return new DecryptedHttpsTunnel( owner, connectionsPool, request, proxyDetails );
    }
    else
    {
      return new DecryptedHttps( owner, (DecryptedHttpsPool)connectionsPool,  source, host, port, usesProxy );
    }
  }
}
