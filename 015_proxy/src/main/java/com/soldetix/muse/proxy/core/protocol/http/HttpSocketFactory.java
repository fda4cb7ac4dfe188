/*
 * Opens outgoing TCP and TLS client connections for the proxy, optionally bound to a chosen local
 * source address. A static initializer caches the JVM's supported and default cipher suites,
 * sorted alphabetically, and the TLS paths map byte-sized cipher indexes onto that sorted
 * supported list. Plain sockets are opened directly or through IPMapSocketFactory when a
 * non-loopback source is given. TLS sockets come from an SSLContext built by
 * createDecryptedSSLSocketFactory and layered over a connected plain socket, with one retry if the
 * server rejects the SNI host name.
 */
package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ipmap.IPMapConfigurationLoader;
import com.soldetix.muse.proxy.core.ipmap.IPMapSocketFactory;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.AccessControlException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This is an utility class which creates Sockets and SSLSockets.
 *
 */
public class HttpSocketFactory
{
  public static String localhost = InetAddress.getLoopbackAddress().getHostName();
  public static String _127_0_0_1 = InetAddress.getLoopbackAddress().getHostAddress();

  /**
   * Filled once by the static initializer below and sorted, so a given index always names the same
   * suite within one JVM; stays null if the initializer fails.
   */
  private static String supportedCiphers[] = null;
  private static String defaultCiphers[] = null;

  /**
   * Any Throwable here is swallowed, leaving both arrays null, so callers of the getters must
   * tolerate null.
   */
  static 
  {
      try
      {
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        supportedCiphers = ssf.getSupportedCipherSuites();
      if(supportedCiphers != null) 
      {
          Arrays.sort(supportedCiphers);
      }
        defaultCiphers = ssf.getDefaultCipherSuites();
        if(defaultCiphers != null) 
        {
            Arrays.sort(defaultCiphers);
        }
      
      }
      catch(Throwable e)
      {
      }
  }

  public static String[] getSupportedCiphers()
  {
    return supportedCiphers;
  }
  
  public static String[] getDefaultCiphers()
  {
    return defaultCiphers;
  }

  public static Socket createAndConnectToSocket(String host, int port, InetAddress source)
    throws Exception
  {
    int targetConnectTimeout = MuseProxyServerUtils.getTargetConnectTimeout();

    // With a non-loopback source and a host, the connection always goes through the IP-map
    // factory, without checking whether a global IP-map configuration exists.
    if(source != null && !source.isLoopbackAddress() && host != null)   
    {    
        //use only "server ip map" algorithm
        //this operation uses blocking mode with targetConnectTimeout timeout
        return IPMapSocketFactory.getSocketWLocalConnectivity(source, host, port, targetConnectTimeout);
        
    }
    else
    {
        Socket socket = new Socket();

        // A null host yields an unconnected socket that the caller must connect itself.
        SocketAddress sAddress = host != null ? new InetSocketAddress(host, port) : null;
        if(sAddress !=null)
        {
          socket.connect(sAddress, targetConnectTimeout);  
        } 
   
        return socket;
    
    }   
    
  }

  public static javax.net.ssl.SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source, String sslClientProtocol, String clientKeyStore, String clientKeyStorePwd)
    throws Exception
  {
    javax.net.ssl.SSLSocketFactory sslSocketFactory = null;

    SSLContext context = null;
    // A null protocol falls back to the generic "TLS" context.
    if(sslClientProtocol != null)
    {
      context = SSLContext.getInstance(sslClientProtocol);
    }
    else
    {
      context = SSLContext.getInstance("TLS");
    }
    
    KeyStore ks = KeyStore.getInstance("JKS");
    boolean keystoreFileReadEnabled = false;

    // The keystore is loaded only when a path is given; a null password is treated as empty and
    // reused below to unlock the keys.
    if (clientKeyStore != null)
    {
      keystoreFileReadEnabled = true;
      try  
      {
        try ( InputStream keystoreInputStream = new BufferedInputStream(new FileInputStream(clientKeyStore)) )
        {
          if (clientKeyStorePwd == null)
          {
            clientKeyStorePwd = "";
          }
          ks.load(keystoreInputStream, clientKeyStorePwd.toCharArray());
        }
      } 
      catch (AccessControlException e)
      {
        // if the application doesn't have permission to read the keystore file
        //  ( Please note that AccessControlException extends SecurityException )
        keystoreFileReadEnabled = false;
      }
    }

    // Without a readable keystore the context gets no client keys; the null trust managers mean
    // the JVM's default trust store verifies servers in both branches.
    if (keystoreFileReadEnabled)
    {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, clientKeyStorePwd.toCharArray());
      context.init(kmf.getKeyManagers(), null, null);
    }
    else
    {
      context.init(null, null, null);
    }
    
    sslSocketFactory = context.getSocketFactory();

    return sslSocketFactory;
  }

  public static Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source,
          String sslClientEnabledProtocols[], String sslCientProtocol, String clientKeyStore, String clientKeyStorePwd, byte[] sslClientEnabledCiphers)
          throws Exception
  {
    // The factory is built once and reused by both handshake attempts in the loop below.
    javax.net.ssl.SSLSocketFactory sslSocketFactory = createDecryptedSSLSocketFactory(host, port, source, sslCientProtocol, clientKeyStore, clientKeyStorePwd);
    SSLSocket socket = null;

    boolean sniWorkaround = false;

    // NOTE: This for cycle is used only when we have to apply the SNI Extension workaround.
    //  The workaround is applied only when the first handshake fails with an unrecognized_name alert.
    for(int i = 0 ; i < 2 ; i++)
    {
      Socket tmpSocket = null;

      // Unlike createAndConnectToSocket, the IP-map route here also requires a global IP-map
      // configuration.
      if(IPMapConfigurationLoader.getGloballyIPMapConfiguration() != null && source != null && !source.isLoopbackAddress() && host != null )
      {
        // TODO ??? - Should the targetReadTimeout also be set? - IPMapSocketFactory use the argument connectTimeout
         tmpSocket = IPMapSocketFactory.getSocket(source, host, port, MuseProxyServerUtils.getTargetConnectTimeout());
      }
      else
      {
        tmpSocket = new Socket();

        try
        {
          if(source != null && !source.isLoopbackAddress())
          {
             // Port 0 lets the operating system pick an ephemeral local port on the given source
             // address.
             tmpSocket.bind(new InetSocketAddress(source,0));  
          }  
          tmpSocket.connect(new InetSocketAddress(host, port), MuseProxyServerUtils.getTargetConnectTimeout());
        }
        catch(Exception e)
        {
          // The half-open socket is closed before rethrowing so a failed connect leaks no
          // descriptor.
          try { tmpSocket.close(); } catch (IOException closeEx) { }
          throw e;
        }
      }

      if(sniWorkaround)
      {
        // Apply the SNI Extension workaround.
        socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, "", port, true);
      }
      else
      {
        socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, host, port, true);
      }
      // The certificate must be issued for the host; with the SNI workaround the socket takes
      // the host name from tmpSocket.
      SSLParameters sslParameters = socket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(sslParameters);

      if (sslClientEnabledProtocols != null)
      {
        socket.setEnabledProtocols(sslClientEnabledProtocols);
      }
      
      try
      {
        // Each byte is masked to 0..255 and used as an index into the sorted supported list, e.g.
        // byte -1 becomes index 255 and byte 3 picks supportedCiphers[3]; an index past the array
        // end or a null list throws, is caught below, and leaves the socket's default suites
        // enabled.
        if (sslClientEnabledCiphers != null && sslClientEnabledCiphers.length>0)
        {
          String[] sslClientEnabledCiphersAsString = new String[sslClientEnabledCiphers.length];
          String[] supportedCiphers = getSupportedCiphers();
          for (int j=0; j<sslClientEnabledCiphers.length; j++)
          {
            sslClientEnabledCiphersAsString[j] = supportedCiphers[0xFF & sslClientEnabledCiphers[j]];
          }
          socket.setEnabledCipherSuites(sslClientEnabledCiphersAsString);
        }
      }
      catch (Exception e)
      {
        // failures while selecting the cipher suites are ignored
      }
      // Client mode is set before startHandshake, since the mode cannot change once handshaking
      // has begun.
      socket.setUseClientMode(true);
      socket.setWantClientAuth(false);
      socket.setKeepAlive(true);

      // The read timeout also bounds how long startHandshake waits for the server.
      socket.setSoTimeout(MuseProxyServerUtils.getTargetReadTimeout());

      try
      {
        socket.startHandshake();
        break;
      }
      catch(IOException ex)
      {
        try { socket.close(); } catch (IOException closeEx) { }
        // Only on the first attempt and only for these two exact unrecognized_name messages does
        // the loop retry, with a fresh plain socket and an empty host passed to createSocket;
        // every other handshake error, or a second failure, is rethrown.
        if(i == 0 && ex.getMessage() != null && (ex.getMessage().equals("handshake alert:  unrecognized_name") || ex.getMessage().equals("received handshake warning: unrecognized_name")))
        {
          sniWorkaround = true;
          MuseProxy.log(4, "HttpSocketFactory", "Applying SNI Extension workaround for host: " + host + ":" + port + ".");
          continue;
        }
        
        throw ex;
      }
    }

    return socket;
  }

  public static void main( String [] args)
  {
    // Manual check that prints the supported cipher count and then tries one source-bound
    // connection; it is not called by the factory methods.
    System.out.println("getSupportedCiphers.size="+getSupportedCiphers().length);
    
    String host = "[fe80::862b:2bff:fe5b:6dbe]";
    int port = 80;
    try
    {      
      InetAddress source = InetAddress.getByName("fe80:0:0:0:9902:e9ac:92b:7e32%eth3");
      
      Socket socket = new Socket();
      SocketAddress localAddress = new InetSocketAddress(source, 0);
      if (localAddress != null)
          socket.bind(localAddress);
      SocketAddress sAddress = host != null ? new InetSocketAddress(host, port) : null;
      if(sAddress !=null)
      {
        socket.connect(sAddress, 60*1000);
      }
    }catch(Exception ex)
    {
      ex.printStackTrace();
    }
}
}
