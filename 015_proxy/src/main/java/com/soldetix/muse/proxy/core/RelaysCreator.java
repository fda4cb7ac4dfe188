/*
 * Builds the outbound relay that forwards one client request, either through a chained upstream
 * proxy or straight to the request's own host and port. The proxy settings for each request come
 * from ProxyChainingDetailsManager. A non-empty map with a non-empty PROXY_HOST selects a proxy
 * route, and any other outcome falls back to a direct connection. Plain and decrypted HTTPS relays
 * come from the server's connection pools through openHttp, while createHttpsRelay builds and
 * initialises an Https object itself. The NP methods skip the proxy lookup, and the shorter
 * overloads pass true as the final tk argument.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class RelaysCreator {

    /**
     * Holds the simple class name, "RelaysCreator", which is resolved once when the class loads.
     */
    public static final String CLASS_NAME = RelaysCreator.class.getSimpleName();


    /**
     * Creates a tunnelling HTTPS relay without using a pool. The target is the chained proxy when
     * its details give a non-empty host and a port of 0 or more, and the request's host and port
     * otherwise. Unlike the other creators, a negative port here does not bind the proxy host as
     * the local address; it just falls back to the direct relay.
     */
    public static HttpRelay createHttpsRelay(Object owner, Request reqHttps) throws IOException {

          HttpRelay httpsRelay = null;

            // The map must be null or empty, or else hold an Integer under PROXY_PORT, because the
            // cast and unboxing on the next lines run before the host is checked.
            Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(reqHttps);
            if (proxyDetails != null && proxyDetails.size() > 0) {
                String proxyHost = (String) proxyDetails.get("PROXY_HOST");
                int proxyPort = ((Integer) (proxyDetails.get("PROXY_PORT"))).intValue();
                if (proxyHost != null && proxyHost.length() > 0 && proxyPort > -1) {
                    // The four-argument constructor with true is used only for the proxy target;
                    // the direct fallback uses the three-argument form.
                    httpsRelay = new Https(proxyHost, proxyPort, reqHttps.getLocalServerIpAddress(), true);
                    // init must follow construction on both paths before the relay is returned.
                    httpsRelay.init();
                }
            }
            // Reached when no proxy details apply, including a null or empty PROXY_HOST or a
            // negative PROXY_PORT such as -1.
            if (httpsRelay == null) {
                httpsRelay = new Https(reqHttps.getHost(), reqHttps.getPort(), reqHttps.getLocalServerIpAddress());
                httpsRelay.init();
            }
        return httpsRelay;
    }

    /**
     * Opens a relay from the decrypted HTTPS pool and passes the client-side TLS settings in a
     * parameter map. There are three routes. A proxy host with a port of 0 or more connects to the
     * proxy, with the sixth openHttp argument true. A non-empty host with a negative port connects
     * to the request's host. Anything else connects directly.
     */
    public static HttpRelay createHttpsDecryptedRelay(Object owner, Request reqHttps,
                                                      Server server, boolean allowReusingConnection, boolean secureTunnel, boolean tk) throws IOException {

          HttpRelay httpsDecryptedRelay = null;

            Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(reqHttps);
            // Session values win over global options. Only the enabled protocols and the protocol
            // name have a global fallback, so the keystore, its password and the SCEC bytes come
            // from the session alone and are absent when there is no session.
            NavigationSession ns = reqHttps.getNavigationSession();
            String []sslClientEnabled = null;
            String sslClientProtocol = null;
            String clientKeyStore = null;
            String clientKeyStorePwd = null;
            byte[] sslClientEnabledCiphers = null;

            if (ns != null) {
                sslClientEnabled = (String[]) ns.getProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", false);
                sslClientProtocol = (String) ns.getProperty("SSL_CLIENT_PROTOCOL", false);
                clientKeyStore = (String) ns.getProperty("CLIENT_KEYSTORE", false);
                // The password and the SCEC bytes are read with true as the second argument; the
                // other three values are read with false.
                clientKeyStorePwd = (String) ns.getProperty("CLIENT_KEYSTORE_PWD", true);
                sslClientEnabledCiphers = (byte[]) ns.getProperty("SCEC", true);
            }
            if (sslClientEnabled == null) {
                sslClientEnabled = (String[]) MuseProxy.getOptions().get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
            }
            if (sslClientProtocol == null) {
                sslClientProtocol = MuseProxy.getOptions().getString("SSL_CLIENT_PROTOCOL");
            }

            // The map is built before the route is chosen, so every openHttp call below receives
            // the same TLS entries. Only keys with non-null values are added, so with no session
            // and no global options the map can be empty. The capacity of 2 is just a starting
            // size, and the HashMap grows as up to eight entries are put.
            Map<String, Object> additionalParameters = new HashMap<>(2);
            if (sslClientEnabled != null) {
                additionalParameters.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabled);
            }
            if (sslClientProtocol != null) {
                additionalParameters.put("SSL_CLIENT_PROTOCOL", sslClientProtocol);
            }
            if (clientKeyStore != null) {
                additionalParameters.put("CLIENT_KEYSTORE", clientKeyStore);
            }
            if (clientKeyStorePwd != null) {
                additionalParameters.put("CLIENT_KEYSTORE_PWD", clientKeyStorePwd);
            }
            if (sslClientEnabledCiphers != null) {
                additionalParameters.put("SCEC", sslClientEnabledCiphers);
            }


            if (proxyDetails != null && proxyDetails.size() > 0) {
                String proxyHost = (String) proxyDetails.get("PROXY_HOST");
                int proxyPort = ((Integer) (proxyDetails.get("PROXY_PORT"))).intValue();
                 if (proxyHost != null && proxyHost.length() > 0) {
                    if (proxyPort > -1) {
                        // Only the proxy route adds REQUEST, PROXY_DETAILS and SECURE_TUNNEL, so
                        // secureTunnel has no effect on the other two routes.
                        additionalParameters.put("REQUEST", reqHttps);
                        additionalParameters.put("PROXY_DETAILS", proxyDetails);
                        additionalParameters.put("SECURE_TUNNEL", secureTunnel);
                        // For example, PROXY_HOST "gw" with PROXY_PORT 8080 opens a connection to
                        // gw:8080, bound to the request's local server address.
                        httpsDecryptedRelay = server.getDecryptedHttpsConnectionsPool().openHttp(owner, proxyHost, proxyPort,
                                                              reqHttps.getLocalServerIpAddress(),
                                                              allowReusingConnection,
                                                              true,
                                                              additionalParameters, tk);
                    } else {
                        // Without a port, the proxy host is used as the local address to connect from
                        httpsDecryptedRelay = server.getDecryptedHttpsConnectionsPool().openHttp(owner, reqHttps.getHost(), reqHttps.getPort(),
                                                              InetAddress.getByName(proxyHost), 
                                                              allowReusingConnection, false,
                                                               additionalParameters, tk);
                    }
                }
            }
            // Covers null or empty details and an empty PROXY_HOST.
            if (httpsDecryptedRelay == null) {
                httpsDecryptedRelay = server.getDecryptedHttpsConnectionsPool().openHttp(owner, reqHttps.getHost(), reqHttps.getPort(),
                                                        reqHttps.getLocalServerIpAddress(), 
                                                        allowReusingConnection,
                                                        false, additionalParameters, tk);
            }
        return httpsDecryptedRelay;
    }

    /**
     * Gathers the TLS parameters the same way as createHttpsDecryptedRelay but never consults
     * proxy chaining. The relay always targets the request's host and port from its local server
     * address, with the sixth openHttp argument false.
     */
    public static HttpRelay createHttpsDecryptedRelayNP(Object owner, Request reqHttps,
                                                      Server server, boolean allowReusingConnection, boolean tk) throws IOException {

          HttpRelay httpsDecryptedRelay = null;

            NavigationSession ns = reqHttps.getNavigationSession();
            String []sslClientEnabled = null;
            String sslClientProtocol = null;
            String clientKeyStore = null;
            String clientKeyStorePwd = null;
            byte[] sslClientEnabledCiphers = null;

            if (ns != null) {
                sslClientEnabled = (String[]) ns.getProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", false);
                sslClientProtocol = (String) ns.getProperty("SSL_CLIENT_PROTOCOL", false);
                clientKeyStore = (String) ns.getProperty("CLIENT_KEYSTORE", false);
                clientKeyStorePwd = (String) ns.getProperty("CLIENT_KEYSTORE_PWD", true);
                sslClientEnabledCiphers = (byte[]) ns.getProperty("SCEC", true);
            }
            if (sslClientEnabled == null) {
                sslClientEnabled = (String[]) MuseProxy.getOptions().get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
            }
            if (sslClientProtocol == null) {
                sslClientProtocol = MuseProxy.getOptions().getString("SSL_CLIENT_PROTOCOL");
            }

            // No REQUEST, PROXY_DETAILS or SECURE_TUNNEL entries are added here, since there is no
            // proxy route.
            Map<String, Object> additionalParameters = new HashMap<>(2);
            if (sslClientEnabled != null) {
                additionalParameters.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabled);
            }
            if (sslClientProtocol != null) {
                additionalParameters.put("SSL_CLIENT_PROTOCOL", sslClientProtocol);
            }
            if (clientKeyStore != null) {
                additionalParameters.put("CLIENT_KEYSTORE", clientKeyStore);
            }
            if (clientKeyStorePwd != null) {
                additionalParameters.put("CLIENT_KEYSTORE_PWD", clientKeyStorePwd);
            }
            if (sslClientEnabledCiphers != null) {
                additionalParameters.put("SCEC", sslClientEnabledCiphers);
            }
                httpsDecryptedRelay = server.getDecryptedHttpsConnectionsPool().openHttp(owner, reqHttps.getHost(), reqHttps.getPort(),
                                                        reqHttps.getLocalServerIpAddress(),
                                                        allowReusingConnection,
                                                        false, additionalParameters, tk);

        return httpsDecryptedRelay;
    }


    /**
     * The plain HTTP counterpart of the decrypted relay: it carries no TLS parameters, and the
     * pool's openHttp gets an extra true argument only when connecting to the proxy host and port.
     */
    public static HttpRelay createHttpRelay(Object owner, Request request, Server server,
                                            boolean allowReusingConnection, boolean tk) throws IOException {
        HttpRelay httpRelay = null;
            Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(request);
            if (proxyDetails != null && proxyDetails.size() > 0) {
                String proxyHost = (String) (proxyDetails.get("PROXY_HOST"));
                // A non-empty map without PROXY_PORT fails here with an exception before the host
                // is looked at.
                int proxyPort = ((Integer) (proxyDetails.get("PROXY_PORT"))).intValue();
                if (proxyHost != null && proxyHost.length() > 0) {
                    if (proxyPort > -1) {
                        httpRelay = server.getHttpConnectionsPool().openHttp(owner, proxyHost, proxyPort,
                                                request.getLocalServerIpAddress(), allowReusingConnection, true, tk);
                    } else {
                        // Without a port, the proxy host is used as the local address to connect from
                        httpRelay = server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                                                InetAddress.getByName(proxyHost), allowReusingConnection, tk);
                    }
                }
            }
            // Opens a direct connection when no usable proxy host was found. It is skipped when a
            // host with a negative port already produced a relay above.
            if (httpRelay == null) {
                httpRelay = server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                                        request.getLocalServerIpAddress(),
                                        allowReusingConnection, tk);
            }
        return httpRelay;
    }

    /**
     * Opens a direct HTTP relay to the request's host and port and never consults proxy chaining
     * details.
     */
    public static HttpRelay createHttpRelayNP(Object owner, Request request, Server server,
                                            boolean allowReusingConnection, boolean tk) throws IOException {

                HttpRelay httpRelay = server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                                        request.getLocalServerIpAddress(),
                                        allowReusingConnection, tk);
        return httpRelay;
    }

    /**
     * The forms without the last argument cache the new connections of the pool (tk true), so
     * they can be reused.
     */
    public static HttpRelay createHttpsDecryptedRelay(Object owner, Request reqHttps, Server server, boolean allowReusingConnection, boolean secureTunnel) throws IOException {
        return createHttpsDecryptedRelay(owner, reqHttps, server, allowReusingConnection, secureTunnel, true);
    }

    /**
     * Delegates with tk fixed to true, as all four short overloads do, so callers that need tk
     * false must use the full forms.
     */
    public static HttpRelay createHttpsDecryptedRelayNP(Object owner, Request reqHttps, Server server, boolean allowReusingConnection) throws IOException {
        return createHttpsDecryptedRelayNP(owner, reqHttps, server, allowReusingConnection, true);
    }

    public static HttpRelay createHttpRelay(Object owner, Request request, Server server, boolean allowReusingConnection) throws IOException {
        return createHttpRelay(owner, request, server, allowReusingConnection, true);
    }

    public static HttpRelay createHttpRelayNP(Object owner, Request request, Server server, boolean allowReusingConnection) throws IOException {
        return createHttpRelayNP(owner, request, server, allowReusingConnection, true);
    }
}
