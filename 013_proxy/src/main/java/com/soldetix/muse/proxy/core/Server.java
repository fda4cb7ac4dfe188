/*
 * Binds a plain or SSL server socket in the constructor and, once started as a thread, accepts
 * client connections in a loop until a stop flag is set or the main MuseProxy thread is no longer
 * alive. Each accepted socket gets a Handler that shares this server's per-address Cache and runs
 * on a ReusableThread obtained from MuseProxy; when no thread can be had, the client receives a
 * 503 page and is disconnected. The SSL socket factory and the Cache map live on ServersManager,
 * each guarded by its own lock, so servers created with the same manager share them. The HTTP and
 * decrypted-HTTPS connection pools belong to each server and are exposed to handlers through
 * getters.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;
import com.soldetix.muse.proxy.core.protocol.http.cache.HttpPool;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocket;

/**
 * Listens on a port (optionally over SSL) and hands each accepted
 * client connection to a Handler running on a ReusableThread.
 */
public class Server extends Thread
{
  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------
  ServerSocket server = null;
  String bindAddress = null;
  String serverIP = null;

  int port = -1;
  boolean useSSL = false;

  /**
   * Outbound connection pools for this server; registered with the janitor when run() starts and
   * read by handlers through getHttpConnectionsPool and getDecryptedHttpsConnectionsPool.
   */
  private ServerConnectionsPool serverConnectionsPool = new ServerConnectionsPool();

  /**
   * Set lazily on the first accepted connection and then reused for every later one.
   */
  Cache cache = null;
  /**
   * run() tests this only after accept() returns, so setting it does not wake a blocked accept;
   * close() does, by making accept() throw.
   */
  boolean mustStop = false;

  private ServersManager serversManager = null;

  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------
  Server(ServersManager serversManager, int port, String bindAddress, boolean useSSL) throws UnknownHostException, IOException
  {
    this.serversManager = serversManager;

    this.port = port;
    this.bindAddress = bindAddress;
    this.useSSL = useSSL;

    int socketBacklog = MuseProxy.getOptions().getInteger("SOCKET_BACKLOG");
    if (useSSL)
    {
      ICESocketFactory socketFactory = null;
      //getting the SSL ICESocketFactory
      synchronized(serversManager.sslSocketFactoryLock)
      {
        // The factory is created at most once under sslSocketFactoryLock and stored on
        // ServersManager, so every later SSL server reuses the first one's keystore and settings.
        socketFactory = serversManager.sslSocketFactory;

        if (socketFactory == null)
        {
          InputStream keyStore = new FileInputStream(MuseProxy.getOptions().getString("SSL_KEYSTORE_FILE"));
          String keyStorePass  = MuseProxy.getOptions().getString("SSL_KEYSTORE_PASSWORD");
          String keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm();

          socketFactory = new ICESocketFactory(keyStore, keyStorePass, keyManagerFactory);
          // Connecting clients are not asked for client certificates.
          socketFactory.setClientAuth(false);

          serversManager.sslSocketFactory = socketFactory;
        }
      }

      // A null or empty bindAddress listens on all local interfaces; otherwise the name is
      // resolved first, which throws UnknownHostException if that fails.
      if (bindAddress != null && bindAddress.length() > 0)
        server = socketFactory.createServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
      else
        server = socketFactory.createServerSocket(port, socketBacklog);
    }
    else
    {
      if (bindAddress != null && bindAddress.length() > 0)
        server  = new ServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
      else
        server  = new ServerSocket(port, socketBacklog);
    }
  }

  public synchronized void setMustStop(boolean b)
  {
    mustStop = b;
  }

  public boolean getMustStop()
  {
    return mustStop;
  }

  /**
   * Runs with max priority and accepts client connections. Each
   * connection is serviced by a new Handler object.
   */
  public void run()
  {
    MuseProxy.getJanitor().add(serverConnectionsPool);

    String name = Constants.getProperty("PRODUCT_NAME");
    if (bindAddress != null)
    {
      name = name + " " + bindAddress;
    }

    Thread.currentThread().setName(name);

    //we want this to run fast
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    while (!mustStop)
    {
      Socket socket = null;

      try
      {
        socket = server.accept();
      }
      catch(IOException e)
      {
        MuseProxy.log(1, this,  MuseProxyServerUtils.getStackTrace(e) );
      }

      // A failed accept leaves socket null, and the loop retries after re-testing mustStop.
      if (socket == null)
        continue;

      //if the MuseProxy thread is no longer alive
      //this server must stop too
      if (!MuseProxy.isAlive())
        setMustStop(true);

      // Stopping here skips the handler and goes straight to closing the listening socket.
      if (mustStop)
        break;

      //servers bound to the same IP share one cache object
      //which will be accessible to Handler threads
      if (cache == null)
      {
        // The key is the resolved local address, so servers on the same address but different
        // ports, or one plain and one SSL, share a Cache; the lookup is repeated under the cache
        // lock so only one Cache is created and registered with the janitor per address.
        String cacheServerIP = getServerIP();
        synchronized( serversManager.getCacheLock() )
        {
          cache = serversManager.getCache(cacheServerIP);
          if (cache == null)
          {
            cache = new Cache(cacheServerIP);
            serversManager.setCache(cacheServerIP, cache);
            MuseProxy.getJanitor().add(cache);
          }
        }
      }

      try
      {
        Handler h = new Handler(this, socket, cache);

        // A null result means no thread could be obtained; the connection is then refused with a
        // 503 rather than queued.
        ReusableThread rt = MuseProxy.getThread(h);

        if (rt == null)
        {
          h = null;

          MuseProxy.log(1, this, "Cannot get a ReusableThread. Probably the maximum number of threads was reached (you can increase this in the configuration file). Dropping connection.");
          //reply with 503 and close the socket
          try
          {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            int available = is.available();
            // available() does not block, so only bytes already buffered are discarded before the
            // reply is written.
            is.skip(available); //discard the pending input

            HttpError httpError = new HttpError(null,503,Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and "+
                                                "cannot service your request. Please try again later. "+
                                                "Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator to increase "+
                                                "the maximum number of simultaneous connections allowed.",
                                                MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE")
                                               );

            //set the extra information
            httpError.initHttpErrorReply();
            try
            {
              // The status line and headers go out before the page body; a write failure is logged
              // at level 4 and the socket is still closed.
              httpError.getReply().write(os);
              os.write(httpError.getContent().getBytes());
              os.flush();
            }
            catch (IOException e)
            {
              MuseProxy.log(4, this, MuseProxyServerUtils.getStackTrace(e) );
            }

            // SSLSocket does not support shutdownInput or shutdownOutput and throws
            // UnsupportedOperationException, so SSL sockets are only closed.
            if (!(socket instanceof SSLSocket))
            {
              socket.shutdownOutput();
              socket.shutdownInput();
            }

            socket.close();
          }
          catch (IOException e){}
        }
      }
      catch (OutOfMemoryError e)
      {
        // Running out of memory while creating the handler or getting a thread drops only this
        // connection and keeps the accept loop running.
        MuseProxy.log(1, this,  MuseProxyServerUtils.getStackTrace(e) );

        try
        {
          //close the socket
          if (!(socket instanceof SSLSocket))
          {
            socket.shutdownOutput();
            socket.shutdownInput();
          }

          socket.close();
        }
        catch (IOException ex)
        {
          MuseProxy.log(1, this,  MuseProxyServerUtils.getStackTrace(ex) );
        }
      }
    }
    try
    {
      server.close();
    }
    catch(IOException e)
    {
      MuseProxy.log(1, this,"Could not close socket: "+ MuseProxyServerUtils.getStackTrace(e) );
    }
  }

  /**
   * Sends a complete HttpError reply for the given status and body, then closes the stream and the
   * socket; I/O failures are only logged. writeBytes sends the low eight bits of each character.
   */
  void error(Socket socket,int error,String body)
  {
    try
    {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());

      HttpError httpError = new HttpError(null,error,body,MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));

      //set the extra information
      httpError.initHttpErrorReply();
      out.writeBytes(httpError.toString());

      out.close();
      socket.close();
    }
    catch(IOException e)
    {
      MuseProxy.log(1, this,  MuseProxyServerUtils.getStackTrace(e) );
    }
  }

  public Cache getCache()
  {
    return cache;
  }

  public HttpPool getHttpConnectionsPool()
  {
    return serverConnectionsPool.getHttpConnectionsPool();
  }

  public DecryptedHttpsPool getDecryptedHttpsConnectionsPool()
  {
    return serverConnectionsPool.getDecryptedHttpsConnectionsPool();
  }

  public String getBindAddress()
  {
    return bindAddress;
  }

  public String getServerIP()
  {
    // A null result is not kept, so it is computed again on the next call.
    if (serverIP != null) return serverIP;

    serverIP = getServerIPInternal();
    return serverIP;
  }

  /**
   * Prefers the address the listening socket is actually bound to, then falls back to resolving
   * bindAddress, where getByName(null) yields the loopback address. Exceptions in either step are
   * swallowed, so the result can be null.
   */
  private String getServerIPInternal()
  {
    String tmpServerIP = null;

    if (server != null)
    {
      try
      {
        InetAddress tmpServerLocalAddress = this.server.getInetAddress();
        if (tmpServerLocalAddress != null)
        {
          tmpServerIP = tmpServerLocalAddress.getHostAddress();
        }
      }
      catch (Throwable th)
      {

      }
    }

    if (tmpServerIP == null)
    {
      try
      {
        InetAddress tmpServerInetAddress = InetAddress.getByName(this.bindAddress);
        if (tmpServerInetAddress != null)
        {
          tmpServerIP = tmpServerInetAddress.getHostAddress();
        }
      }
      catch (Throwable th)
      {

      }
    }

    return tmpServerIP;
  }

  public int getPort()
  {
    return port;
  }

  public boolean isUsingSSL()
  {
    return useSSL;
  }

  /**
   * Closing the listening socket makes a blocked accept() in run() throw, which lets the loop
   * re-check mustStop.
   */
  public void close()
  {
    try
    {
      server.close();
    }
    catch(IOException e)
    {
      MuseProxy.log(1, this,"Could not close the server: " + MuseProxyServerUtils.getStackTrace(e));
    }
  }
}
