package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This cache is used for HTTP connections.
 */
public abstract class ConnectionsPool {

  /**
   * Longest an owned connection may go unaccessed before clean() resets it: 86,400,000 ms = 24 ×
   * 60 × 60 × 1000, one day.
   */
  public static final long CONNECTION_MAX_TIME = 86400000L;

  /**
   * Maps a key from cacheKey() to every cached connection sharing that host, port, source address
   * and optional extra part.
   */
  private Hashtable<String, Vector<Http>> cache = new Hashtable<String, Vector<Http>>();

  /**
   * Guards the cache and the owner and last-accessed fields that openHttp and clean() read and
   * change, so one connection is never handed to two owners.
   */
  private Object httpLock = new Object();

  private boolean targetProxyConnection = true;

  public boolean isTargetProxyConnection() {
    return targetProxyConnection;
  }

  { // initialize targetProxyConnection
    // The default stays true unless the option is non-blank; Boolean.valueOf then gives true only
    // for "true" in any case, and false for any other text.
    String tmp = MuseProxy.getOptions().getString("TARGET_PROXY_CONNECTION");
    if (tmp != null && tmp.trim().length() > 0) {
      targetProxyConnection = Boolean.valueOf(tmp);
    }
  }

  /**
   * Returns the key to be used as a key in the {@link #cache} hash table 
   * @param host 
   * @param port 
   * @param source 
   * @param extra 
   * @return 
   */
  private String cacheKey(String host, int port, InetAddress source, String extra) {
    if (extra.isEmpty()) {
      return host.toLowerCase() + ":" + port + ":" + source.getHostAddress();
    }
    else {
      return host.toLowerCase() + ":" + port + ":" + source.getHostAddress() + ":" + extra;
    }
  }

  private Vector<Http> cacheLookup(String host, int port, InetAddress source, String extra) {
    String currentCacheKey = cacheKey(host, port, source, extra);
    Vector<Http> connections = cache.get(currentCacheKey);
    return connections;
  }

  /**
   * Remove the specified Http object from the cache. 
   * @param connection - {@link com.soldetix.muse.proxy.core.Http} object
   */
  public void cacheRemove(Http connection) {
    synchronized (httpLock) {
      if (cache.isEmpty()) {
        return;
      }
    }

    // Tunnels carry getHostPort() as the extra key part; this must match cacheInsert, or the entry
    // is never found for removal.
    String extra = "";
    if (connection instanceof DecryptedHttpsTunnel) {
      extra = connection.getHostPort();
    }

    String currentCacheKey = cacheKey(connection.getHost(), connection.getPort(), connection.getSource(), extra);
    synchronized (httpLock) {
      Vector<Http> connections = cache.get(currentCacheKey);
      if (connections != null) {
        connections.removeElement(connection);
        // Empty lists are dropped so the cache holds only non-empty lists, which the count and
        // enumeration rely on.
        if (connections.isEmpty()) {
          cache.remove(currentCacheKey);
        }
      }
    }
  }

  private void cacheInsert(Http connection) {

    String extra = "";
    if (connection instanceof DecryptedHttpsTunnel) {
      extra = connection.getHostPort();
    }

    String currentCacheKey = cacheKey(connection.getHost(), connection.getPort(), connection.getSource(), extra);
    synchronized (httpLock) {
      Vector<Http> connections = cache.get(currentCacheKey);
      if (connections != null) {
        // Inserting the same connection twice leaves one entry.
        if (connections.indexOf(connection) == -1) { // connection not added yet 
          connections.addElement(connection);
          cache.put(currentCacheKey, connections);
        }
      }
      else { // first connection
        connections = new Vector();
        connections.addElement(connection);
        cache.put(currentCacheKey, connections);
      }
    }
  }

  /**
  * Open a new HTTP connection or reopen one from the cache 
  * @param applicationObject - {@link com.soldetix.muse.proxy.core.Handler} object 
  * @param host - target host
  * @param port - target port
  * @param source - source {@link java.net.InetAddress}
  * @param allowReusingConnection - boolean , set true if the connection will be reused
 * @param isProxy You should note that when the {@link #canReuseConnection} returns false, 
 *                the method always creates a new connection 
  */
  public Http openHttp(Object applicationObject, String host, int port, InetAddress source, boolean allowReusingConnection, boolean isProxy, boolean cacheConnection) throws IOException {
    return openHttp(applicationObject, host, port, source, allowReusingConnection, isProxy, null, cacheConnection);
  }

  /**
   * Checks if the Http objects created by this pool must be cached 
   * @param useProxy - indicates if the connection is made through a proxy 
   * @return 
   */
  public boolean canReuseConnection(boolean useProxy) {
    return true;
  }

  /**
   * Indicates if the connections created by this pool represent tunnels  
   * @param useProxy 
   * @return 
   */
  public boolean isTunnel(boolean useProxy) {
    return false;
  }

  /**
   * Checks if the Http object meets the criteria to be persistent
   * @param http - Http object
   * @param forOwner - owner Handler object
   * @return 
   */
  public boolean checkPersistentClosable(Http http, Object forOwner) {
    // True only for a persistent connection whose owner is exactly forOwner (same instance); a
    // null owner never matches.
    synchronized (httpLock) {
      if (http != null && http.isPersistent()) {
        if (http.getOwner() != null && http.getOwner() == forOwner) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Open a new HTTP connection or reopen one from the cache 
   * @param applicationObject - Handler object which asks for the new connection 
   * @param host - target host 
   * @param port - target port
   * @param source  - source IP address of the new connection 
   * @param allowReusingConnection  - if is true then the connection can be reused and cached 
   * @param additionalParameters - some additional parameter, like proxy details, etc.
   * @param cacheConnection  - if is true, then the new created connection will be cached
   * @return - new Http object 
   * @throws IOException on any error which occurs during the connection opening
   *  
   */
  public Http openHttp(Object applicationObject, String host, int port, InetAddress source, boolean allowReusingConnection, boolean isProxy,
                       Map<String, Object> additionalParameters, boolean cacheConnection) throws IOException {
    Http http = null;
    // Reuse needs both the caller's permission and this pool's policy; otherwise a new connection
    // is always created.
    if (allowReusingConnection && canReuseConnection(isProxy)) {
      int targetKeepAliveInterval = getTargetKeepAliveInterval();
      long now = System.currentTimeMillis();

      String extra = "";
      Request request = null;
      if (isTunnel(isProxy) && additionalParameters != null) {
        Map<String, Object> proxyDetails = (Map<String, Object>) additionalParameters.get("PROXY_DETAILS");
        if (proxyDetails != null) {
          String proxyString = (String) proxyDetails.get("PROXY_HOST");
          try {
            proxyString = InetAddress.getByName(proxyString).getHostAddress();
          }
          catch (UnknownHostException failToReflectException) { }
          extra = proxyString + ":" + port;
        }
        request = (Request) additionalParameters.get("REQUEST");
      }

      synchronized (httpLock) {
        Vector<Http> connections = null;
        // When a Request is given, its host, port and local server address form the key instead of
        // the method arguments.
        if (request != null) {
          connections = cacheLookup(request.getHost(), request.getPort(), request.getLocalServerIpAddress(), extra);
        } 
        else {
          connections = cacheLookup(host, port, source, extra);
        }
        if (connections != null) {
          Iterator<Http> iterator = connections.iterator();
          try {
            // Takes the first connection that is persistent, unowned and accessed within the
            // keep-alive interval; stale ones are left for clean().
            while (http == null && iterator.hasNext()) {
              Http currentHttp = iterator.next();
              if (currentHttp.isPersistent() && currentHttp.getOwner() == null) {
                if ((now - currentHttp.getLastAccessedTime()) <= targetKeepAliveInterval) {
                  http = currentHttp;
                }
              }
            }
          } 
          catch (ConcurrentModificationException e) {
          }
          // Claimed while still holding the lock: the owner hides it from other lookups and from
          // the close step in clean().
          if(null != http){
            http.setOwner(applicationObject);
            http.setLastAccessedTime(System.currentTimeMillis());
          }
        }
      }
      if (http != null) {
        // Bit 8 of the logging level enables these connection trace messages.
        if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
          MuseProxy.log(8, applicationObject, "Reuse \"" + http + "\". [hash=" + http.hashCode() + "]");
        }
      }
    }
    if (http == null) {
      if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
        MuseProxy.log(8, applicationObject, "Opening \"" + host + ":" + port + "\".");
      }
      try {
        // A ConnectException is logged at level 1 and rethrown; other IOExceptions propagate
        // without this log.
        http = createConnection(applicationObject, this, source, host, port, isProxy, additionalParameters);
      } 
      catch (ConnectException e) {
        MuseProxy.log(1, applicationObject, MuseProxyServerUtils.getStackTrace(e));
        throw e;
      }
      if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
        MuseProxy.log(8, applicationObject, "Opened " + http + ". [hash=" + http.hashCode() + "]");
      }
      // Only newly created connections are inserted; a reused one is already in the cache.
      if (cacheConnection) {//insert to cache
        cacheInsert(http);
      }
    }
    return http;
  }

  /**
   * Open a new HTTP connection or reopen one from the cache
   * 
   * @param applicationObject - {@link com.soldetix.muse.proxy.core.Handler} object
   * @param host - target host
   * @param port - target port
   * @param source - source {@link java.net.InetAddress}
   * @param allowReusingConnection - boolean , set true if the connection will be reused
   * @param cacheConnection
   * @throws IOException
   * @return new Http object
   */
  public Http openHttp(Object applicationObject, String host, int port, InetAddress source, boolean allowReusingConnection, boolean cacheConnection) throws IOException {
    return openHttp(applicationObject, host, port, source, allowReusingConnection, false, cacheConnection);
  }

  /**
   * Returns an enumeration of connections in the cache. 
   */
  Enumeration enumerate() {
    // Copies the connections under the lock so callers iterate over a snapshot without holding it.
    Vector list = new Vector();

    synchronized (httpLock) {

      Enumeration keys = cache.keys();
      while (keys.hasMoreElements()) {
        Vector connections = cache.get(keys.nextElement());
        for (int i = 0; i < connections.size(); i++) {
          list.addElement(connections.elementAt(i));
        }
      }
    }

    return list.elements();
  } // enumerate

  /**
  * Clean persistent connections. Close all connections which are idle and
  * were not used for a while according to the specified keep alive connection interval. 
  * @return number of closed connections
  */
  public int clean() {
    int targetKeepAliveInterval = getTargetKeepAliveInterval();

    List<Http> httpObjectsToClose = new ArrayList<Http>(); // connections which are to be closed 

    long now = System.currentTimeMillis();
    synchronized (httpLock) {
      Enumeration keys = cache.keys();
      while (keys.hasMoreElements()) {
        Vector connections = cache.get(keys.nextElement());
        for (int i = 0; i < connections.size(); i++) {
          Http http = (Http) connections.elementAt(i);

          Object owner = null;
          // An owned connection unaccessed for over CONNECTION_MAX_TIME is reset, unless its owner
          // is a Handler serving a WebSocket.
          if ((owner = http.getOwner()) != null) { // reset if the connection has an owner and was idle for too long
            if ((now - http.getLastAccessedTime()) > CONNECTION_MAX_TIME) {
              boolean condition = true;

              if (owner instanceof Handler) {
                if(((Handler)owner).isHandlingWebSocket ()) {
                  condition = false;
                }
              }

              if (condition) {
                http.reset();
              }
            }
          }

          // A persistent connection idle longer than the keep-alive interval loses persistence, so
          // the next step can select it.
          if (http.isPersistent() && (now - http.getLastAccessedTime()) > targetKeepAliveInterval) {
            http.setPersistent(false);
          }

          // Owning it by the pool stops openHttp from handing it out before it is closed below.
          if (!http.isPersistent() && http.getOwner() == null) {
            http.setOwner(this);
            httpObjectsToClose.add(http);
          }
        }
      }
    }
    // Closing happens outside the lock so slow closes do not block openHttp; a close that throws
    // is not counted.
    Iterator<Http> iterator = httpObjectsToClose.iterator();
    int cleanedItems = 0;
    while (iterator.hasNext()) {
      Http http = iterator.next();
      if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
        MuseProxy.log(8, this, "Closing idle Http object: " + http + ".");
      }
      try {
        http.close();
        cleanedItems++;
      } 
      catch (IOException ioe) {
      }
    }
    return cleanedItems;
  }

  /**
   * Creates a new connection. 
   * @param applicationObject - {@link Handler} 
   * @param connectionsPool - {@link ConnectionsPool}
   * @param source - the ip to use on the connection between proxy and target
   * @param host - target host
   * @param port - target port
   * @param isProxy - if the the target destination is a proxy
   * @param additionalParameters - Map object containing additional parameters 
   * @return - new Conection object
   */
  protected abstract Http createConnection(Object applicationObject, ConnectionsPool connectionsPool, InetAddress source, String host, int port, boolean isProxy, Map<String, Object> additionalParameters) throws IOException;

  /**
   * return the keep alive interval for the target connection
   */
  public int getTargetKeepAliveInterval() {
    // Read on every call, so option changes apply to the next lookup or clean; compared against
    // millisecond differences.
    return MuseProxy.getOptions().getInteger("TARGET_KEEP_ALIVE_INTERVAL");
  }

  /**
   * return true if the keep_alive connection for the target is enable
   */
  public boolean getTargetKeepAlive() {
    // False when the option is missing or cannot be read as a boolean.
    boolean result = false;
    try {
      result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
    } 
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Sum of connections under all keys, owned or not.
   */
  public int getRemainingConectionsNumber() {
    int result = 0;
    synchronized (httpLock) {
      Enumeration keys = cache.keys();
      while (keys.hasMoreElements()) {
        Vector connections = cache.get(keys.nextElement());
        result = result + connections.size();
      }
    }
    return result;
  }
}
