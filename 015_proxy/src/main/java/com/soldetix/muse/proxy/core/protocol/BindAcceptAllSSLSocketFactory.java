/*
 * Extends the accept-all parent so that sockets it creates can be bound to a local source address
 * stored per thread. A caller calls setLocalIP on its own thread, creates sockets through
 * createSocket, then calls clearLocalIP. When no address is set for the thread, sockets are
 * created without a local binding.
 */
package com.soldetix.muse.proxy.core.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * This is an utility class which creates SSLSocketFactories accepting all certificates and is suitable to bind a specific ip.
 * 
 */
public class BindAcceptAllSSLSocketFactory extends AcceptAllSSLSocketFactory
{
  // To transmit the local ip which invokes this class' createSocket() methods.
  protected static ThreadLocal<String> localIP = new ThreadLocal<String>();

  public BindAcceptAllSSLSocketFactory ()
    throws Exception
  {
  }
  
  /**
   * Returns null instead of throwing when the constructor fails, so callers must check the result
   * before using it.
   */
  public static SocketFactory getDefault()
  {
    try
    {
      return new BindAcceptAllSSLSocketFactory();
    }
    catch (Exception ex)
    {
      return null;
    }
  }  
  
  public static void setLocalIP(String localIPStr)
  {
    localIP.set(localIPStr);
  }

  public static void clearLocalIP()
  {
    localIP.remove();
  }
  
  public Socket createSocket()
    throws IOException
  {
    Socket s = sf.createSocket();
    // Reads only the current thread's value, so one thread's setting never affects sockets made on
    // another. Port 0 lets the OS pick an ephemeral local port.
    String ipStr = localIP.get();
    if (ipStr != null)
    {
      // Binding the source ip address.
      s.bind(new InetSocketAddress(ipStr, 0));
    } 
    return s;
  }
  
  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
  {
    Socket s = null;
    String ipStr = localIP.get();
    if (ipStr != null)
    {
      // The stored string is resolved on every call, and a failed lookup surfaces as
      // UnknownHostException. Local port 0 again leaves the port choice to the OS.
      s =  sf.createSocket(host, port, InetAddress.getByName(ipStr), 0);
    }
    else
    {
      s =  sf.createSocket(host, port);
    }
    return s;
  }
}
