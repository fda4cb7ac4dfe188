/*
 * Builds outbound client sockets for the proxy. createAndConnectToSocket opens a TCP connection to
 * host:port with a connect timeout taken from the options, binds to the given source address
 * unless it is null or loopback, and retries once with another IPv4 source when the first attempt
 * fails. createAndConnectToDecryptedSSLSocket builds a TLS client socket from a default
 * SSLContext, turns on HTTPS host name checking and completes the handshake before returning it.
 */
package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpSocketFactory
{
  public static Socket createAndConnectToSocket(String host, int port, InetAddress source) throws Exception
  {
    // The default is 180000 ms (3 minutes); any configured value of 0 or more replaces it, so 0
    // means no time limit, while a negative value such as -1 keeps the default.
    int targetConnectTimeout = 180000;
    if (MuseProxy.getOptions() != null)
    {
      int tmpTimeout = MuseProxy.getOptions().getInteger("TARGET_CONNECT_TIMEOUT");
      if (tmpTimeout >= 0)
      {
        targetConnectTimeout = tmpTimeout;
      }
    }

    Socket socket = null;

    // A null or loopback source skips binding and lets the operating system choose the local
    // address.
    boolean checkLocalAddresses = ( source!=null && !source.isLoopbackAddress() );
    if ( checkLocalAddresses )
    {
      try
      {
        socket = new Socket();

        // Port 0 requests any free ephemeral local port on the source address.
        SocketAddress localAddress = new InetSocketAddress(source, 0);
        if( localAddress != null )
        {
          socket.bind( localAddress );
        }

        // With a null host the socket is returned bound but not connected.
        SocketAddress sAddress = host != null ? new InetSocketAddress( host, port ) : null;
        if( sAddress != null )
        {
          socket.connect( sAddress, targetConnectTimeout );
        }
      }
      catch (IOException e)
      {
        // When a bind or connect to an IPv4 target fails, the source host name's addresses are
        // scanned for an IPv4 address that is not loopback, link-local or site-local; the last
        // match wins, and if none matches the original source is used again. This retry runs once
        // and its exceptions reach the caller.
        InetAddress hostAddress = InetAddress.getByName(host);
        // our machine possible have ipv6 address and if we try to connect to ipv4 target we will loss the connection
        if(hostAddress instanceof Inet4Address)
        {
          InetAddress[] allAddreses = InetAddress.getAllByName(source.getHostName());
          for(int i=0; i < allAddreses.length; i++)
          {
            if(!allAddreses[i].isLinkLocalAddress() && !allAddreses[i].isLoopbackAddress() && !allAddreses[i].isSiteLocalAddress() && allAddreses[i] instanceof Inet4Address)
              source = allAddreses[i];
          }
        }

        socket = new Socket();

        SocketAddress localAddress = new InetSocketAddress(source, 0);
        if( localAddress != null )
        {
          socket.bind( localAddress );
        }

        SocketAddress sAddress = host != null ? new InetSocketAddress( host, port ) : null;
        if( sAddress != null )
        {
          socket.connect( sAddress, targetConnectTimeout );
        }
      }
    }
    else
    {
      socket = new Socket();

      SocketAddress sAddress = host != null ? new InetSocketAddress( host, port ) : null;
      if( sAddress != null )
      {
        socket.connect( sAddress, targetConnectTimeout );
      }
    }

    return socket;
  }


  public static SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source) throws Exception
  {
    SSLSocketFactory sslSocketFactory = null;

    SSLContext context = SSLContext.getInstance("TLS");
    // Null arguments select the default key managers, trust managers and SecureRandom, so server
    // certificates are checked against the platform's default trust store.
    context.init(null, null, null);

    sslSocketFactory = context.getSocketFactory();

    return sslSocketFactory;
  }

  public static Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source) throws Exception
  {
    SSLSocketFactory sslSocketFactory = createDecryptedSSLSocketFactory(host, port, source);

    // Connects at once to host:port, without the source binding or the configured timeout that
    // createAndConnectToSocket applies.
    SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);

    socket.setUseClientMode(true);
    socket.setWantClientAuth(false);
    socket.setKeepAlive(true);

    SSLParameters sslParameters = socket.getSSLParameters();
    // HTTPS endpoint identification makes the handshake reject a certificate whose names do not
    // match host.
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(sslParameters);

    // The handshake runs here, so certificate and host name failures reach the caller at once
    // instead of on first I/O. A socket whose handshake fails is closed.
    try
    {
      socket.startHandshake();
    }
    catch (IOException e)
    {
      try { socket.close(); } catch (IOException closeEx) { }
      throw e;
    }

    return socket;
  }

}
