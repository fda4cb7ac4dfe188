package com.soldetix.muse.proxy.core.ipmap;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.IPAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Static factory for outbound sockets whose local address may be replaced by the global IP map;
 * the private constructor throws so it is never instantiated.
 */
public final class IPMapSocketFactory {

	/**
	 * Binds before connecting so the chosen local address is the one the target sees. With a null
	 * host the socket is returned bound but unconnected.
	 */
	public static Socket getSocket(InetAddress sourceAddress, String host, int port,
			int targetConnectTimeout) throws IOException {
		ImmutablePair<SocketAddress, Boolean> outboundPair = getLocalSocketAddress(host, port, sourceAddress);
		SocketAddress localSocketAddress = outboundPair.left;
		boolean useProvidedSource = outboundPair.right;
		// Only a source taken from the caller is run through the global map; a localhost target
		// keeps its own loopback bind.
		if (useProvidedSource) {
			localSocketAddress = getGloballyMappedLocalSocketAddress(sourceAddress, host,
					localSocketAddress);
		}
		Socket socket = new Socket();
		socket.bind(localSocketAddress);

		if (host != null) {
			SocketAddress hostSocketAddress = new InetSocketAddress(host, port);
			socket.connect(hostSocketAddress, targetConnectTimeout);
		}
		return socket;
	}

	/**
	 * Gets the local socket address mapped by the global IP map configuration.
	 *
	 * @param socketSourceAddress
	 * @param host
	 * @param localSocketAddress
	 * @return Mapped local socket address, or the given one if no mapping exists.
	 */
	public static SocketAddress getGloballyMappedLocalSocketAddress(InetAddress socketSourceAddress,
			String host, SocketAddress localSocketAddress) {
		IPMapConfiguration globalIPMapConfiguration = IPMapConfigurationLoader.getGloballyIPMapConfiguration();
		return getMappedLocalSocketAddress(globalIPMapConfiguration, socketSourceAddress, host,
				localSocketAddress);
	}

	/**
	 * A null configuration or no mapping for this source and host returns localSocketAddress
	 * unchanged. A mapped address gets port 0, so the system picks the local port.
	 */
	public static SocketAddress getMappedLocalSocketAddress(
			IPMapConfiguration ipMapConfiguration, InetAddress socketSourceAddress, String host,
			SocketAddress localSocketAddress) {
		if (ipMapConfiguration != null) {
			InetAddress mappedSourceAddress = ipMapConfiguration.getMappedSourceAddress(
					socketSourceAddress, host);
			if (mappedSourceAddress != null) {
				MuseProxy.log(8, IPMapSocketFactory.class, String
						.format("[%s] mapping socket address was found for [%s] socket address.",
								mappedSourceAddress, socketSourceAddress));
				localSocketAddress = new InetSocketAddress(mappedSourceAddress, 0);
			}
		}
		return localSocketAddress;
	}

	/**
	 * Method that filter given inputs for creations {@link SocketAddress} and boolean if use given
	 * source address.
	 *
	 * @param host
	 * @param port
	 * @param sourceAddress
	 */
	static ImmutablePair<SocketAddress, Boolean> getLocalSocketAddress(String host, int port,
			InetAddress sourceAddress) {
		SocketAddress localAddress = null;
		Boolean useProvidedSource = true; // whether the provided source address is used
		// Localhost targets bind to that host, except the proxy's own PORT and SSL_PORT, which
		// bind to the provided source and are open to mapping.
		if (IPAddressUtils.isLocalhost(host) // if IP is localhost
				&& (port != MuseProxy.getOptions().getInteger("PORT") && // and not the proxy PORT
						port != MuseProxy.getOptions().getInteger("SSL_PORT"))) { // and not SSL_PORT
			localAddress = new InetSocketAddress(host, 0);
			useProvidedSource = false;
		} else {
			// Port 0 asks the system for any free local port.
			localAddress = new InetSocketAddress(sourceAddress, 0);
		}
		return ImmutablePair.of(localAddress, useProvidedSource);
	}

	private IPMapSocketFactory() {
		throw new IllegalStateException();
	}
}
