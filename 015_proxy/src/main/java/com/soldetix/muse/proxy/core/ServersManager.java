/*
 * Turns a BINDADDRESS string into listening servers: the string is split into patterns, the
 * patterns are resolved to concrete addresses, and one Server is started per enabled port on each
 * address. It also keeps a map of Cache objects keyed by server IP, which is read and written
 * under one lock object that callers can also get. Every server started is kept in a vector so
 * that join() can wait for all of them.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starts one Server for PORT and one for SSL_PORT (each when enabled) on every address that the
 * BINDADDRESS patterns name, or on all addresses when BINDADDRESS is empty.
 */
public class ServersManager {

    /**
     * Servers in the order they were created, plain before SSL for each address.
     */
    private final Vector<Server> servers = new Vector<Server>();
    /**
     * Per server IP caches; reached through getCache and setCache, which both lock cacheLock.
     */
    private final Map<String, Cache> cachePerServerIPMap = new HashMap<String, Cache>();
    private final Object cacheLock = new Object();

    /**
     * Splits a BINDADDRESS value at commas, semicolons and spaces.
     */
    public static Vector<BindAddressPattern> tokenizePattern(String patterns) {
        Vector<BindAddressPattern> result = new Vector<BindAddressPattern>();
        if (patterns == null) {
            return result;
        }
        // Tabs also split tokens, and runs of separators make no empty tokens; "a, b;c" gives
        // three patterns.
        StringTokenizer tokenizer = new StringTokenizer(patterns, ",; \t");
        while (tokenizer.hasMoreTokens()) {
            result.add(new BindAddressPattern(tokenizer.nextToken()));
        }
        return result;
    }

    /**
     * The addresses the patterns name: each plain address or host name resolved, each pattern
     * with "*" matched against the addresses of this machine. Duplicates are dropped.
     */
    public static Vector<String> resolveBindAddressesPatterns(Vector<BindAddressPattern> patterns) {
        Vector<String> addresses = new Vector<String>();
        for (BindAddressPattern pattern : patterns) {
            // A pattern that fails to resolve is logged and skipped, so the result can be shorter
            // than the pattern list, or empty.
            if (pattern.isWildcard()) {
                try {
                    // Only wildcard patterns are matched against this machine's own interface
                    // addresses; the others go through name resolution instead.
                    for (String hostAddress : MuseProxyServerUtils.getLocalIPAddresses(true)) {
                        if (pattern.matches(hostAddress) && !addresses.contains(hostAddress)) {
                            addresses.add(hostAddress);
                        }
                    }
                } catch (SocketException e) {
                    MuseProxy.log(1, "ServersManager", "Cannot list the network interfaces: " + e.getMessage());
                }
            } else {
                try {
                    // Host names are resolved to one address only, the first that InetAddress
                    // returns.
                    String hostAddress = InetAddress.getByName(pattern.getPattern()).getHostAddress();
                    if (!addresses.contains(hostAddress)) {
                        addresses.add(hostAddress);
                    }
                } catch (IOException e) {
                    MuseProxy.log(1, "ServersManager", "Cannot resolve the bind address \"" + pattern + "\": " + e.getMessage());
                }
            }
        }
        return addresses;
    }

    /**
     * Creates and starts the servers. An address whose port cannot be bound is logged and left
     * out.
     */
    public void setBindAddressesPatterns(String patterns) {
        Vector<BindAddressPattern> patternsList = tokenizePattern(patterns);
        Vector<String> addresses = resolveBindAddressesPatterns(patternsList);
        // The empty address, meaning every interface, is used only when no pattern was given. If
        // patterns were given but none resolved, the list stays empty and no server starts.
        if (patternsList.isEmpty()) {
            addresses.add("");
        }
        Options options = MuseProxy.getOptions();
        for (String address : addresses) {
            if (options.getBoolean("PORT_ENABLED")) {
                startServer(options.getInteger("PORT"), address, false);
            }
            if (options.getBoolean("SSL_PORT_ENABLED")) {
                startServer(options.getInteger("SSL_PORT"), address, true);
            }
        }
    }

    private void startServer(int port, String address, boolean useSSL) {
        try {
            Server server = new Server(this, port, address, useSSL);
            // The server is listed before start() runs, so it is in the list even if start()
            // throws. If the constructor throws, it is never listed.
            servers.add(server);
            server.start();
            // The empty address is printed as "*" in both log lines.
            MuseProxy.log(4, this, "Listening on " + (address.length() == 0 ? "*" : address) + ":" + port + (useSSL ? " (SSL)." : "."));
        } catch (Exception e) {
            MuseProxy.log(1, this, "Cannot listen on " + (address.length() == 0 ? "*" : address) + ":" + port + ": " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    public Vector<Server> getAllServers() {
        return servers;
    }

    /**
     * Waits until every server has stopped.
     */
    public void join() {
        // Iterates over a copy so servers added meanwhile do not cause a
        // ConcurrentModificationException. An interrupt stops waiting for the servers that remain.
        for (Server server : new Vector<Server>(servers)) {
            try {
                server.join();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public Object getCacheLock() {
        return cacheLock;
    }

    public Cache getCache(String serverIP) {
        synchronized (cacheLock) {
            return cachePerServerIPMap.get(serverIP);
        }
    }

    public void setCache(String serverIP, Cache cache) {
        synchronized (cacheLock) {
            cachePerServerIPMap.put(serverIP, cache);
        }
    }

    /**
     * Returns the live map with no locking; code using it directly should hold getCacheLock() to
     * match getCache and setCache.
     */
    public Map<String, Cache> getCachePerServerIPMap() {
        return cachePerServerIPMap;
    }
}
