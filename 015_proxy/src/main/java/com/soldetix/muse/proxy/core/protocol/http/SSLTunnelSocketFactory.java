package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.ipmap.IPMapConfigurationLoader;
import com.soldetix.muse.proxy.core.ipmap.IPMapSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLTunnelSocketFactory extends javax.net.ssl.SSLSocketFactory
{
  private String proxyHost;

  private int proxyPort;

  private SSLSocketFactory sslSocketFactory;

  private String authorizationHeader;

  private boolean socketConnected = false;

  private String userAgent;

  private InetAddress source = null;
  int targetConnectTimeout = -1;
  int targetReadTimeout = -1;

  String sslClientEnabledProtocols[] = null;
  private byte[] sslClientEnabledCiphers = null;

  private boolean sniWorkaround = false;
  private boolean secure = true;

  public SSLTunnelSocketFactory(SSLSocketFactory sslSocketFactory, String proxyHost, int proxyPort, InetAddress source, int targetConnectTimeout, int targetReadTimeout, String authorizationHeader, String userAgent,
          String sslClientEnabledProtocols[], boolean sniWorkaround, boolean secure, byte[] sslClientEnabledCiphers)
  {
    this.sslSocketFactory = sslSocketFactory;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.source = source;
    this.targetConnectTimeout = targetConnectTimeout;
    this.targetReadTimeout = targetReadTimeout;
    this.authorizationHeader = authorizationHeader;
    this.userAgent = userAgent;
    this.sslClientEnabledProtocols = sslClientEnabledProtocols;
    this.sniWorkaround = sniWorkaround;
    this.secure = secure;
    this.sslClientEnabledCiphers = sslClientEnabledCiphers;
  }

  public void setTunnelAuthorizationHeader(String authorizationHeader)
  {
    this.authorizationHeader = authorizationHeader;
  }

  public String[] getSupportedCipherSuites()
  {
    if (sslSocketFactory != null)
    {
      return sslSocketFactory.getSupportedCipherSuites();
    }
    else
    {
      return new String[] {};
    }
  }

  public String[] getDefaultCipherSuites()
  {
    if (sslSocketFactory != null)
    {
      return sslSocketFactory.getDefaultCipherSuites();
    }
    else
    {
      return new String[] {};
    }
  }

  public synchronized boolean getSocketConnected()
  {
    return socketConnected;
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException, UnknownHostException
  {
    return internalCreateSocket(host, port, source, 0, autoClose);
  }

  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException
  {
    return internalCreateSocket(host, port, source, 0, true);
  }

  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
      throws IOException, UnknownHostException
  {
    return internalCreateSocket(host, port, clientHost, clientPort, true);
  }

  public Socket createSocket(InetAddress host, int port)
      throws IOException
  {
    return internalCreateSocket(host.getHostName(), port, source, 0, true);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
      throws IOException
  {
    return internalCreateSocket(address.getHostName(), port, clientAddress, clientPort, true);
  }

  private Socket internalCreateSocket(String host, int port, InetAddress clientAddress, int clientPort, boolean autoClose)
      throws IOException
  {
    Socket tunnel = null;
    if (IPMapConfigurationLoader.getGloballyIPMapConfiguration() != null && clientAddress != null && host != null && clientPort == 0 && proxyHost != null)
    {
      tunnel = IPMapSocketFactory.getSocket(clientAddress, proxyHost, proxyPort, targetConnectTimeout);
      tunnel.setSoTimeout(targetReadTimeout);
    }
    else
    {
      tunnel = new Socket();

      if (clientAddress != null)
      {
        SocketAddress localAddress = new InetSocketAddress(clientAddress, clientPort);
        tunnel.bind(localAddress);
      }

      SocketAddress remoteAddress = host != null ? new InetSocketAddress(proxyHost, proxyPort) : null;
      if (remoteAddress != null)
      {
        tunnel.connect(remoteAddress, targetConnectTimeout);
        tunnel.setSoTimeout(targetReadTimeout);
      }
    }

    try
    {
      doTunnelHandshake(tunnel, host, port);
    }
    catch (IOException e)
    {
      try
      {
        tunnel.close();
      }
      catch (IOException ignored)
      {
      }
      throw e;
    }

    if (secure)
    {
      SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(tunnel, host, port, autoClose);
      // The certificate must be issued for host, also when the SNI workaround sends no server name.
      SSLParameters sslParameters = result.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
      if (sniWorkaround)
      {
        sslParameters.setServerNames(Collections.<SNIServerName>emptyList());
      }
      result.setSSLParameters(sslParameters);
      
      if (sslClientEnabledProtocols != null)
      {
        result.setEnabledProtocols(sslClientEnabledProtocols);
      }
      
      try
      {
        if (sslClientEnabledCiphers != null && sslClientEnabledCiphers.length>0)
        {
          String[] sslClientEnabledCiphersAsString = new String[sslClientEnabledCiphers.length];
          String[] supportedCiphers = HttpSocketFactory.getSupportedCiphers();
          for (int j=0; j<sslClientEnabledCiphers.length; j++)
          {
            sslClientEnabledCiphersAsString[j] = supportedCiphers[0xFF & sslClientEnabledCiphers[j]];
          }
          result.setEnabledCipherSuites(sslClientEnabledCiphersAsString);
        }
      }
      catch (Exception e)
      {
        // failures while selecting the cipher suites are ignored
      }
      
      setSocketConnected(true);
      return result;
    }

    setSocketConnected(true);
    return tunnel;
  }

  private synchronized void setSocketConnected(boolean b)
  {
    socketConnected = b;
  }

  private void doTunnelHandshake(Socket tunnel, String host, int port)
      throws IOException
  {
    OutputStream out = tunnel.getOutputStream();
    String msg = "CONNECT " + host + ":" + port + " HTTP/1.0" + "\n" + "User-Agent: " + userAgent;

    msg += "\n" + "Host: " + host + ":" + port;

    if (authorizationHeader != null)
    {
      msg += "\n" + "Proxy-Authorization:" + authorizationHeader;
    }

    msg += "\n" + "Proxy-Connection: Keep-Alive";
    msg += "\n" + "Content-Length: 0";
    msg += "\n" + "Pragma: no-cache";
    msg += "\r\n\r\n";

    byte b[];
    try
    {
      //We really do want ASCII7 -- the http protocol doesn't change
      //with locale.
      b = msg.getBytes("ASCII7");
    }
    catch (UnsupportedEncodingException ignored)
    {
      //If ASCII7 isn't there, fall back to the platform default encoding.
      b = msg.getBytes();
    }
    out.write(b);
    out.flush();

    /*
     *  We need to store the reply so we can create a detailed
     * error message to the user.
     */
    byte reply[] = new byte[200];
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false; /* Done on first newline */

    InputStream in = tunnel.getInputStream();

    /* We keep reading from the input stream until two consecutive
     * newlines (ignoring \r) end the proxy response headers.
     * Only the status line is stored; an EOF is an error.
     */
    while (newlinesSeen < 2)
    {
      int i = in.read();
      if (i < 0)
      {
        throw new IOException("Unexpected EOF from the proxy running on: \"" + tunnel.getInetAddress().getHostAddress() + ":" + tunnel.getPort() + "\".");
      }

      if (i == '\n')
      {
        /* We might ignore the first newline, but we -have- to get
         * one of them before proceeding, so the status will be
         * returned, so we don't have to worry about the case
         * where there are only one or two characters printed before
         * the connection is closed.
         */
        headerDone = true;
        newlinesSeen++;
      }
      else if (i != '\r')
      {
        newlinesSeen = 0;
        if (!headerDone)
        {
          // Long status lines are truncated.
          if (replyLen < reply.length)
          {
            reply[replyLen++] = (byte) i;
          }
        }
      }
    }

    String replyStr;
    try
    {
      //We really do want ASCII7 -- the http protocol doesn't change
      //with locale.
      replyStr = new String(reply, 0, replyLen, "ASCII7");
    }
    catch (UnsupportedEncodingException ignored)
    {
      //If ASCII7 isn't there, fall back to the platform default encoding.
      replyStr = new String(reply, 0, replyLen);
    }

    /* The most common response code. */
    if (!replyStr.toLowerCase(Locale.ROOT).trim().matches("http/\\S+\\s+200(\\s.*)?"))
    {
      throw new IOException("Unable to tunnel through \"" + proxyHost + ":" + proxyPort + "\". Proxy returns: \"" + replyStr + "\".");
    }
  }
}
