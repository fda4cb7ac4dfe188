/*
 * Plain, non-SSL socket factory that wraps the platform default factory and can bind sockets to a
 * local source address stored per thread. Only the no-argument and host/port createSocket
 * overloads read that address. The other overloads pass straight through to the default factory,
 * so an explicit local address or an InetAddress target ignores the thread setting. main only
 * prints an address and the default factory, then opens and binds a socket on its own; it does not
 * touch the factory's state.
 */
package com.soldetix.muse.proxy.core.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class BindSocketFactory extends SocketFactory
{
  private SocketFactory factory = SocketFactory.getDefault();

  /**
   * Static, so every instance shares it, but ThreadLocal keeps each thread's value separate. A
   * value set by a task on a pooled thread remains until clearLocalIP is called on that thread.
   */
  private static ThreadLocal<String> localIP = new ThreadLocal<String>();

  public BindSocketFactory()
      throws Exception
  {
  }

  /**
   * Returns null when construction throws.
   */
  public static SocketFactory getDefault()
  {
    try
    {
      return new BindSocketFactory();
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
    Socket s = factory.createSocket();
    String ipStr = localIP.get();
    // The socket returned by the default factory is not yet connected, so binding here happens
    // before the caller connects it. That order is required for the source address to take effect.
    if (ipStr != null)
    {
      // binding the source ip address
      s.bind(new InetSocketAddress(ipStr, 0));
    }
    return s;
  }

  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException
  {
    String ipStr = localIP.get();
    if (ipStr != null)
    {
      return factory.createSocket(host, port, InetAddress.getByName(ipStr), 0);
    }
    else
    {
      return factory.createSocket(host, port);
    }
  }

  /**
   * This and the overloads below never consult the thread-local address.
   */
  public Socket createSocket(InetAddress address, int port)
      throws IOException
  {
    return factory.createSocket(address, port);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException, UnknownHostException
  {
    return factory.createSocket(host, port, localAddress, localPort);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException
  {
    return factory.createSocket(address, port, localAddress, localPort);
  }

  public static void main(String[] args)
  {
    try
    {
      System.out.println(new InetSocketAddress("host-a.example", 0));
      System.out.println(SocketFactory.getDefault());
      Socket s = new Socket("host-b.example", 80);
      SocketAddress localaddr = new InetSocketAddress("203.0.113.10", 0);
      s.bind(localaddr);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
