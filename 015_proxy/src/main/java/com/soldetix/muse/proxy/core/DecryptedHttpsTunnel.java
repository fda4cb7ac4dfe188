/*
 * Opens a socket to a target host through an upstream HTTP proxy, using the proxy configured on
 * the request's navigation session or else the given proxy details. When the secure flag is set,
 * the socket is SSL, built from a decrypted SSL socket factory, and its handshake is completed in
 * the constructor. The SNI extension is turned off and the connection retried once if the server
 * rejects the host name. The Proxy-Authorization header sent to the proxy is the client's own or,
 * failing that, a Basic one built from the proxy details. init must be called after construction
 * to attach streams to the finished socket.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.SSLTunnelSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A decrypted HTTPS tunnel connection to another host through a proxy.
 */
public class DecryptedHttpsTunnel extends Http {
    
    public DecryptedHttpsTunnel(Object owner, ConnectionsPool connectionsPool, Request request, Map<String, Object> proxyDetails, String[] sslClientEnabledProtocols, String sslClientProtocol, String clientKeystore, String clientKeystorePwd, boolean secure) throws IOException {
        super(owner, connectionsPool);
        host = request.getHost();
        port = request.getPort();
        source = request.getLocalServerIpAddress();
        NavigationSession session = request.getNavigationSession();
        // The session supplies the proxy settings, so without one no tunnel can be built. This and
        // the proxy checks below throw before the try block, so their messages are not wrapped.
        if(session == null) {
            throw new IOException("Internal error: Cannot establish SSL tunnel connection to \"" + host + ":" + port + "\" through proxy.");
        }

        int proxyPort = -1;
        String proxyHost = (String) session.getProperty("PROXY_HOST", false);
        // The session's proxy is used only when its host is non-blank and no PROXY_PAC property is
        // set; otherwise proxyDetails must give a host and a positive port.
        if (proxyHost == null || proxyHost.trim().length() == 0 || session.getProperty("PROXY_PAC", true) != null) {
            if(proxyDetails == null) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port + "\" - no proxy details available.");
            }
            proxyHost = (String) proxyDetails.get("PROXY_HOST");
            // A missing PROXY_PORT entry causes a NullPointerException here, not the IOException
            // below.
            proxyPort = ((Integer)proxyDetails.get("PROXY_PORT")).intValue();
            if( (proxyPort <= 0) || (proxyHost == null) || (proxyHost.length() == 0) ) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port + "\" - invalid proxy \"" + proxyHost + ":" + proxyPort + "\".");
            }
        } else {
            String proxyPortString = (String) session.getProperty("PROXY_PORT", true);
            try {
                // A missing or non-numeric PROXY_PORT session property becomes an IOException
                // naming the raw string.
                proxyPort = Integer.parseInt(proxyPortString);
            } catch (Exception e) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port + "\" - invalid proxy \"" + proxyHost + ":" + proxyPortString + "\".");
            }
        }
        
        try {
            SSLSocketFactory sslSocketFactory = null;
            if (secure) {
                sslSocketFactory = HttpSocketFactory.createDecryptedSSLSocketFactory(host, port, source, sslClientProtocol, clientKeystore, clientKeystorePwd);
            }
            
            String userAgent = request.getHeaderField("User-Agent");
            String proxyAuthorizationHeaderValue = request.getHeaderField("Proxy-Authorization");
            // A Proxy-Authorization header sent by the client always takes precedence over the
            // credentials in proxyDetails.
            if(proxyAuthorizationHeaderValue == null && proxyDetails != null) {
                // no header from the client, so build one from the proxy details credentials
                String proxyAuthorizationUserName = (String)proxyDetails.get("PROXY_AUTHORIZATION_USER_NAME");
                String proxyAuthorizationUserPassword = (String)proxyDetails.get("PROXY_AUTHORIZATION_USER_PASSWORD");
                String proxyAuthorizationScheme = (String)proxyDetails.get("PROXY_AUTHORIZATION_SCHEME");
                // An absent scheme defaults to Basic. A header is built only for Basic with a
                // non-empty user name, so the tunnel may be opened with no proxy credentials.
                if (proxyAuthorizationScheme == null) {
                    proxyAuthorizationScheme = "Basic";
                }

                if( (proxyAuthorizationUserName != null) && (proxyAuthorizationUserName.length() > 0) ) {
                    if ("Basic".equalsIgnoreCase(proxyAuthorizationScheme)) {
                        AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
                        proxyAuthorizationHeaderValue = authorizationBasic.computeAuthorization();
                    } else if ("Digest".equalsIgnoreCase(proxyAuthorizationScheme)) {
                        // not yet implemented
                    } else if ("NTLM".equalsIgnoreCase(proxyAuthorizationScheme)) {
                        // not yet implemented
                    }
                }
            }
            if (secure) {
                boolean sniWorkaround = false;
                // a second attempt is made only when the server rejects the SNI host name
                for (int i = 0; i < 2; i++) {
                    SSLTunnelSocketFactory ssltsf = new SSLTunnelSocketFactory(sslSocketFactory, proxyHost, proxyPort, source,
                        MuseProxyServerUtils.getTargetConnectTimeout(), MuseProxyServerUtils.getTargetReadTimeout(), proxyAuthorizationHeaderValue, userAgent,
                        sslClientEnabledProtocols, sniWorkaround, true);
                    socket = ssltsf.createSocket(host, port);
                    try {
                        ((SSLSocket) socket).startHandshake();
                        break;
                    } catch (IOException ex) {
                        try {
                            socket.close();
                        } catch (IOException closeEx) {
                            // ignore
                        }
                        if (i == 0 && "handshake alert:  unrecognized_name".equals(ex.getMessage())) {
                            sniWorkaround = true;
                            MuseProxy.log(4, "DecryptedHttpsTunnel", "Applying SNI Extension workaround for host: " + host + ":" + port + ".");
                        } else {
                            throw ex;
                        }
                    }
                }
            } else {
                // The plain path passes a null SSL factory and false for both flags, and performs
                // no handshake here.
                SSLTunnelSocketFactory ssltsf = new SSLTunnelSocketFactory(sslSocketFactory, proxyHost, proxyPort, source,
                    MuseProxyServerUtils.getTargetConnectTimeout(), MuseProxyServerUtils.getTargetReadTimeout(), proxyAuthorizationHeaderValue, userAgent,
                    sslClientEnabledProtocols, false, false);
                socket = ssltsf.createSocket(host, port);
            }
        } catch (Exception e) {
            // Everything raised in the try block, including the rethrown handshake failure, is
            // reported as one IOException carrying the full stack trace.
            throw new IOException("Cannot establish SSL tunnel connection to \""  + host + ":" + port + "\" through proxy \"" + proxyHost + ":" + proxyPort + "\": " + MuseProxyServerUtils.getStackTrace(e) );
        }
    }

    @Override 
    public void init() throws IOException {
        // Relies on the socket the constructor has already connected and, on the secure path,
        // handshaken.
        setupInputAndOutputStreams(socket);
    }
    
    @Override 
    public String getHostPort() {
        // Reports the socket's peer as a numeric IP address and port, not the host name given in
        // the request.
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }
}
