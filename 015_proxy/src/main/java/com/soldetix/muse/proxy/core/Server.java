/*
 * Listens on one port, optionally on one local address and over TLS, and accepts client sockets in
 * a loop. Each accepted socket goes to a Handler that runs on a pooled reusable thread. When no
 * thread is free, the client gets a 503 error page directly and its socket is closed. The
 * constructor opens the listening socket, taking a per-address keystore from the options when one
 * is configured and the default keystore otherwise. The run loop fetches, on its first connection,
 * a Cache that the ServersManager shares among servers with the same IP address, and hands its
 * connection pool and that cache to the janitor.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;
import com.soldetix.muse.proxy.core.protocol.http.cache.HttpPool;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLSocket;

/**
 * This class represent an HTTP server. Inside the MuseProxy there is one server
 * for each bound address. A server is waiting for clients to
 *  connect. If a client is connected, a new Handler is initialized for this
 * client.
 *
 * @see #run
 */
public class Server extends Thread {

  ServerSocket server = null; //the listening server socket

  String bindAddress = null; //the ip address on which the server listens
  /**
   * Holds the result of getServerIPInternal once getServerIP has found one; stays null until then.
   */
  String serverIP = null;

  /**
   * Stays -1 only until the constructor stores the real port.
   */
  int port = -1;

  boolean useSSL = false;

  /**
   * Holds this server's HTTP and decrypted HTTPS connection pools; it is handed to the janitor
   * when run starts, not at construction.
   */
  private ServerConnectionsPool serverConnectionsPool = new ServerConnectionsPool();

  /**
   * Left null until the first accepted connection, then filled from or registered with the
   * ServersManager, keyed by getServerIP.
   */
  Cache cache = null;

  /**
   * Read at the top of each loop pass and after each accept, so a stop request made during a
   * blocked accept takes effect only once another connection arrives.
   */
  boolean mustStop = false;
  
  //the servers manager that created this instance
  private ServersManager serversManager = null;

  /**
   *
   * @param port int the port to listen to
   * @param bindAddress String
   * @throws UnknownHostException
   * @throws IOException
   */
  Server(ServersManager serversManager, int port, String bindAddress, boolean useSSL) throws UnknownHostException, IOException {

    this.serversManager = serversManager;
    this.port = port;
    this.bindAddress = bindAddress;
    this.useSSL = useSSL;

    // The same backlog applies to both the TLS and the plain listening socket.
    int socketBacklog = MuseProxy.getOptions().getInteger("SOCKET_BACKLOG");

    if (useSSL) {
       try {
         ICESocketFactory socketFactory = null;
         String ksFN = null;
         String keyStorePass = null;

         //search for an SSL Keystore and password for the current bindAddress
         if (bindAddress != null && bindAddress.length() > 0) {
            // Both maps are keyed by the bind address string exactly as passed in, and a lookup
            // happens only when both maps exist; variables are resolved in the file name but not
            // in the password.
            Map<String, String> sslKSByIP = (Map<String, String>) MuseProxy.getOptions().get("SSL_KS_BY_IP");
            Map<String, String> sslKSPwdByIP = (Map<String, String>) MuseProxy.getOptions().get("SSL_KS_PWD_BY_IP");

            if (sslKSByIP != null && sslKSPwdByIP != null) {
               ksFN = ICEConfiguration.resolveVariables(sslKSByIP.get(bindAddress));
               keyStorePass = sslKSPwdByIP.get(bindAddress);
            }
         }

         //if no specific KeyStore was configured for the current bindAddress, use the default one
         if (ksFN == null) {
            // The fallback applies only when no file name was found, so a mapped keystore with no
            // matching password entry keeps a null password.
            ksFN = MuseProxy.getOptions().getString("SSL_KEYSTORE_FILE");
            keyStorePass = MuseProxy.getOptions().getString("SSL_KEYSTORE_PASSWORD");
         }

         java.io.InputStream keyStore = new FileInputStream(ksFN);
         String[] enabledProtocols = (String[])com.soldetix.muse.proxy.core.MuseProxy.getOptions().get("SSL_ENABLED_PROTOCOLS_SPLIT");
         String protocol = MuseProxy.getOptions().getString("SSL_PROTOCOL");
         // The key manager always uses the JVM's default algorithm; only the protocol and its
         // enabled versions come from the options.
         String keyManagerFactory = javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
         socketFactory = new ICESocketFactory(keyStore, keyStorePass, keyManagerFactory, enabledProtocols, protocol);
         // Clients are not asked for certificates.
         socketFactory.setClientAuth(false);

         // A null or empty bind address gives a socket created without a specific local address.
         if (bindAddress != null && bindAddress.length() > 0) {
            server = socketFactory.createServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
         }
         else {
            server = socketFactory.createServerSocket(port, socketBacklog);
         }
       } catch(java.lang.IllegalArgumentException e) {
         // An unsupported entry in SSL_ENABLED_PROTOCOLS is reported to both the log and stderr,
         // then rethrown so the server is not created.
         MuseProxy.log(1, this, "Cannot create secure server socket. One of the SSL_ENABLED_PROTOCOLS is not supported by the current JVM [" + e.getMessage() + "].");
         System.err.println("Cannot create secure server socket. One of the SSL_ENABLED_PROTOCOLS is not supported by the current JVM [" + e.getMessage() + "].");
         throw e;
       } catch (java.io.IOException e) {
         // Only an IOException caused by NoSuchAlgorithmException gets the SSL_PROTOCOL message;
         // every IOException is rethrown either way.
         Throwable t = e.getCause();
         if (t != null && t instanceof java.security.NoSuchAlgorithmException) {
           MuseProxy.log(1, this, "Cannot create secure server socket. The provided SSL_PROTOCOL is not supported by the current JVM [" + e.getMessage() + "]");
           System.err.println("Cannot create secure server socket. The provided SSL_PROTOCOL is not supported by the current JVM [" + e.getMessage() + "].");

         }
         throw e;
       }
     }
     else {
       if (bindAddress != null && bindAddress.length() > 0) {
           server = new ServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
       }
       else {
           server = new ServerSocket(port, socketBacklog);
       }
     }
  }

  public synchronized void setMustStop(boolean b) {
    mustStop = b;
  }

  public boolean getMustStop() {
    return mustStop;
  }

  /**
   * This method runs the server.
   */
  @Override
  public void run() {

    MuseProxy.getJanitor().add(serverConnectionsPool);

    String name = Constants.getProperty("PRODUCT_NAME");

    if (bindAddress != null) {
      name = name + " " + bindAddress;
    }

    Thread.currentThread().setName(name);
    // The accepting thread is named after the product and bind address and runs at maximum
    // priority.
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    while (!mustStop) {

      Socket socket = null;

      try {
        // A failed accept is logged and leaves socket null, so the loop just tries again.
        socket = server.accept();
      } catch (IOException e) {
          MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
      }

      if (socket == null) {
        continue;
      }

      // Once MuseProxy is no longer alive, the server stops at this point instead of serving the
      // connection.
      if (!MuseProxy.isAlive()) {
        setMustStop(true);
      }

      if (mustStop) {
        break;
      }

      if (cache == null) {

        String cacheServerIP = getServerIP();
        
        synchronized(serversManager.getCacheLock()) {
          cache = serversManager.getCache(cacheServerIP);
          if (cache == null) {
            cache = new Cache(cacheServerIP);
            serversManager.setCache(cacheServerIP, cache);
            MuseProxy.getJanitor().add(cache);
          }
        }
      }

      try {

        Handler h = new Handler(this, socket, cache);
        // A null result means no reusable thread was available, so the Handler is dropped and the
        // client is refused below.
        ReusableThread rt = MuseProxy.getThread(h);

        if (rt == null) {

          h = null;
          MuseProxy.log(1, this, "Cannot get a ReusableThread. Probably the maximum number of threads was reached (you can " +
                       "increase this in the configuration file). Dropping connection.");

          try {

            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            //skip the data of the incoming request that is already available
            int available = is.available();
            // Drops only the request bytes already buffered before the reply is written; bytes
            // that arrive later are not read.
            is.skip(available);

            String messageKey = "SERVER_BUSY_EXCEPTION";
            // The localized text is filled with the product name and platform id; the built-in
            // English text is used only when no localized message exists.
            String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, Constants.getProperty("PRODUCT_NAME"), Constants.getProperty("PLATFORM_ID"));

            if (message == null) {
              message = Constants.getProperty("PRODUCT_NAME") +
                          " is too busy at the moment and cannot service your request. " +
                          "Please try again later. " +
                          "Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator in order to increase the maximum number of simultaneous connections allowed.";
            }

            // 503 tells the client the service is temporarily unavailable, using the stylesheet
            // configured for resource errors.
            HttpError httpError = new HttpError(null, 503, message, messageKey, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
            httpError.initHttpErrorReply();

            try {
              // The reply header is written first, then the error body, each as raw bytes on the
              // client socket.
              httpError.getReply().write(os);
              os.write(httpError.getContent().getBytes());
              os.flush();
            } catch (IOException e) {
                MuseProxy.log(4, this, MuseProxyServerUtils.getStackTrace(e));
            }

            // SSLSocket does not support half-closing, so only plain sockets are shut down in each
            // direction before the close.
            if (!(socket instanceof SSLSocket)) {
              socket.shutdownOutput();
              socket.shutdownInput();
            }
            socket.close();

          } catch (IOException e) {}

        }
       } catch(OutOfMemoryError e) {
          // Running out of memory while setting up a handler costs only this connection: its
          // socket is closed and the loop goes on.
          MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
          try {
              if (!(socket instanceof SSLSocket)) {
                 socket.shutdownOutput();
                 socket.shutdownInput();
              }
              socket.close();
          } catch(IOException ex) {
              MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(ex));
          }
       }

    }

    try {
      // Reached only after the loop breaks or mustStop is seen, so the listening socket is
      // released when the thread ends.
      server.close();
    } catch (IOException e) {
        MuseProxy.log(1, this, "Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
    }

  }

  /**
   * This method write an error to the OutputStream of the provided socket.
   *
   * @param socket the socket associated to the connected client
   */
  void error(Socket socket, int code, String message) {

    try {

      // Closing this stream also closes the socket's output side before the socket itself is
      // closed.
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());

      HttpError httpError = new HttpError(null, code, message, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
      httpError.initHttpErrorReply();
      // writeBytes writes the low byte of each char of the full error text, header and body
      // together.
      out.writeBytes(httpError.toString());
      out.close();
      socket.close();
    } catch (IOException e) {
      MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
    }

  }
  
  /**
   * This method returns the cache of the server.
   *
   * @return the cache
   */
  public Cache getCache() {
    return cache;
  }

  /**
   *
   * This method returns the server's HTTP connection pool
   *
   * @return the HTTP connections pool
   */
  public HttpPool getHttpConnectionsPool() {
    // Both pool getters hand out the pools owned by this server's ServerConnectionsPool.
    return serverConnectionsPool.getHttpConnectionsPool();
  }

  /**
   *
   * This method returns the server's pool of decrypted HTTPS connections
   *
   *
   * @return the pool of decrypted HTTPS connections
   */
  public DecryptedHttpsPool getDecryptedHttpsConnectionsPool() {
      return serverConnectionsPool.getDecryptedHttpsConnectionsPool();
  }

  public String getBindAddress() {
      return bindAddress;
  }

  public String getServerIP() {
      // Only a non-null address is kept, so a lookup that found nothing is tried again on the next
      // call.
      if ( serverIP != null ) {
          return serverIP;
      }
      serverIP = getServerIPInternal();
      return serverIP;
  }

  /**
   * Returns the server socket's ip address, and avoids exceptions
   */
  private String getServerIPInternal() {

      String tmpServerIP = null;

      // The listening socket's own address comes first, so an address-bound server reports exactly
      // the address it bound.
      if ( server != null ) {
          try {
              InetAddress tmpServerLocalAddress = server.getInetAddress(); 
              if ( tmpServerLocalAddress != null ) {
                  tmpServerIP = tmpServerLocalAddress.getHostAddress();
              }
          }
          catch(Throwable e) {
              //NOP
          }
      }

      if (tmpServerIP == null) {
          try {
              // Falls back to resolving bindAddress; any failure in either step is swallowed and
              // yields null.
              InetAddress tmpServerInetAddress = InetAddress.getByName(bindAddress);
              if (tmpServerInetAddress != null){
                  tmpServerIP = tmpServerInetAddress.getHostAddress();
              }
          }
          catch(Throwable e) {
              //NOP
          }
      }

      return tmpServerIP;

  }

  public int getPort() {
      return port;
  }

  public boolean isUsingSSL() {
      return useSSL;
  }

  /**
* This method performs cleanup operations.
*/
  public void close() {

    try {
      // Closing the listening socket makes a blocked accept in run throw, and that error is logged
      // there.
      server.close();
    } catch (IOException e) {
        MuseProxy.log(1, this, "Could not close the server: " + MuseProxyServerUtils.getStackTrace(e));
    }

  }

}
