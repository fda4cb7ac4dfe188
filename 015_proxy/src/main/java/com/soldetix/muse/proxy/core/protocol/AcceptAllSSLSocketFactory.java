/*
 * Wraps a TLS socket factory whose trust manager accepts any server and client certificate chain
 * without checking it. Every SSLSocketFactory method delegates to that wrapped factory, so sockets
 * behave like normal TLS sockets except for certificate checks.
 */
package com.soldetix.muse.proxy.core.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory whose sockets accept every server certificate.
 */
public class AcceptAllSSLSocketFactory extends SSLSocketFactory {

    /**
     * The factory of an SSL context that trusts all certificates.
     */
    protected SSLSocketFactory sf = null;

    public AcceptAllSSLSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The null key managers and null random make the context use the provider defaults for
        // both.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            // An empty body throws no CertificateException, so every chain is accepted.
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            // The empty array advertises no accepted issuers.
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        sf = context.getSocketFactory();
    }

    /**
     * Mirrors SocketFactory.getDefault as a static factory. Context setup errors are swallowed, so
     * callers get null rather than an exception.
     */
    public static SocketFactory getDefault() {
        try {
            return new AcceptAllSSLSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // All createSocket variants pass straight through to sf, including the one layering TLS
        // over an existing socket.
        return sf.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return sf.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return sf.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sf.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sf.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sf.createSocket(socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sf.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sf.getSupportedCipherSuites();
    }
}
