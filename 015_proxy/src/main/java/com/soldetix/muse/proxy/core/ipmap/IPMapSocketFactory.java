/*
 * Creates outbound sockets whose local bind address may be replaced by one from the global IP map
 * configuration. getSocket always consults the map. getSocketWLocalConnectivity first checks for a
 * localhost target on a port other than the PORT and SSL_PORT options; in that case it binds to
 * that host and skips the map. Both methods end in bindAndConnect, which binds with port 0 so the
 * system chooses the local port, and connects only when a host is given.
 */
package com.soldetix.muse.proxy.core.ipmap;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.IPAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class IPMapSocketFactory {

    /**
     * When the pair's flag is false, the local address is the localhost target itself and no
     * mapping is tried. Otherwise sourceAddress is bound unless the map supplies an address of the
     * other family.
     */
    public static Socket getSocketWLocalConnectivity(InetAddress sourceAddress, String host, int port, int targetConnectTimeout) throws IOException {
        ImmutablePair<SocketAddress, Boolean> outboundPair = getLocalSocketAddress(host, port, sourceAddress);
        SocketAddress localSocketAddress = outboundPair.left;

        if (outboundPair.right) {
            localSocketAddress = getGloballyMappedLocalSocketAddress(sourceAddress, host, localSocketAddress);
        }

        return bindAndConnect(localSocketAddress, host, port, targetConnectTimeout);
    }

    /**
     * Binds to sourceAddress on port 0 unless the global map gives a replacement for the host's
     * family.
     */
    public static Socket getSocket(InetAddress sourceAddress, String host, int port, int targetConnectTimeout) throws IOException {
        SocketAddress localSocketAddress = new InetSocketAddress(sourceAddress, 0);
        localSocketAddress = getGloballyMappedLocalSocketAddress(sourceAddress, host, localSocketAddress);

        return bindAndConnect(localSocketAddress, host, port, targetConnectTimeout);
    }

    /**
     * A socket that fails to bind or connect is closed before the exception goes on.
     */
    private static Socket bindAndConnect(SocketAddress localSocketAddress, String host, int port, int targetConnectTimeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.bind(localSocketAddress);

            // With a null host the socket comes back bound but unconnected. new InetSocketAddress
            // resolves the name, and a name that cannot be resolved makes connect throw.
            if (host != null) {
                SocketAddress hostSocketAddress = new InetSocketAddress(host, port);
                socket.connect(hostSocketAddress, targetConnectTimeout);
            }
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }

        return socket;
    }

    /**
     * When no global configuration is stored, localSocketAddress comes back unchanged.
     */
    public static SocketAddress getGloballyMappedLocalSocketAddress(InetAddress socketSourceAddress, String host, SocketAddress localSocketAddress) {
        IPMapConfiguration globalIPMapConfiguration = IPMapConfigurationLoader.getGloballyIPMapConfiguration();
        return getMappedLocalSocketAddress(globalIPMapConfiguration, socketSourceAddress, host, localSocketAddress);
    }

    /**
     * Does the same lookup as the socket variant but yields an InetAddress, falling back to
     * sourceAddress itself.
     */
    public static InetAddress getGloballyMappedAddress(InetAddress sourceAddress, String host) {
        IPMapConfiguration globalIPMapConfiguration = IPMapConfigurationLoader.getGloballyIPMapConfiguration();

        if (globalIPMapConfiguration != null) {
            InetAddress mappedSourceAddress = globalIPMapConfiguration.getMappedSourceAddress(sourceAddress, host);

            if (mappedSourceAddress != null) {
                MuseProxy.log(8, IPMapSocketFactory.class, String.format("[%s] mapping source address was found for [%s] address.", mappedSourceAddress, sourceAddress));

                return mappedSourceAddress;
            }
        }

        return sourceAddress;
    }

    /**
     * The mapped address is bound with port 0, so any port in the passed localSocketAddress is not
     * carried over. Hits are logged at level 8.
     */
    public static SocketAddress getMappedLocalSocketAddress(IPMapConfiguration ipMapConfiguration, InetAddress socketSourceAddress, String host, SocketAddress localSocketAddress) {
        if (ipMapConfiguration != null) {
            InetAddress mappedSourceAddress = ipMapConfiguration.getMappedSourceAddress(socketSourceAddress, host);

            if (mappedSourceAddress != null) {
                MuseProxy.log(8, IPMapSocketFactory.class, String.format("[%s] mapping socket address was found for [%s] socket address.", mappedSourceAddress, socketSourceAddress));

                return new InetSocketAddress(mappedSourceAddress, 0);
            }
        }

        return localSocketAddress;
    }

    /**
     * The Boolean is TRUE when the caller's source should be bound and may be mapped. It is FALSE
     * only for a localhost target whose port is neither of the proxy's own configured ports.
     */
    static ImmutablePair<SocketAddress, Boolean> getLocalSocketAddress(String host, int port, InetAddress sourceAddress) {
        SocketAddress localAddress = null;
        final Boolean useProvidedSource;

        if (IPAddressUtils.isLocalhost(host) && port != MuseProxy.getOptions().getInteger("PORT") && port != MuseProxy.getOptions().getInteger("SSL_PORT")) {
            localAddress = new InetSocketAddress(host, 0);
            useProvidedSource = Boolean.FALSE;
        } else {
            localAddress = new InetSocketAddress(sourceAddress, 0);
            useProvidedSource = Boolean.TRUE;
        }

        return ImmutablePair.of(localAddress, useProvidedSource);
    }

    /**
     * Throwing blocks reflective construction as well as normal calls.
     */
    private IPMapSocketFactory() {
        throw new IllegalStateException();
    }
}
