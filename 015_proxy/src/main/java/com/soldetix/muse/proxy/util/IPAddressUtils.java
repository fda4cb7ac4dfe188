/*
 * Classifies addresses by family, recognizes literal host strings, and finds a source address on
 * the local interface that owns a given address. The string tests look only at the text and never
 * resolve names. The lookups ask the operating system which interface holds the address and walk
 * that interface's addresses in the order it lists them. Both public lookups share one private
 * walk that differs only in the family it keeps.
 */
package com.soldetix.muse.proxy.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Address family tests and source address lookups.
 */
public class IPAddressUtils {

    public static boolean isIPv4(InetAddress address) {
        return address instanceof Inet4Address;
    }

    public static boolean isIPv6(InetAddress address) {
        return address instanceof Inet6Address;
    }

    /**
     * True for a literal IPv4 address such as "10.0.0.1".
     */
    public static boolean isIPv4(String host) {
        return host != null && host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * True for a literal IPv6 address, with or without brackets.
     */
    public static boolean isIPv6(String host) {
        return host != null && host.indexOf(':') >= 0 && host.matches("\\[?[0-9a-fA-F:.%\\w]+\\]?");
    }

    /**
     * True for "localhost" and loopback literals.
     */
    public static boolean isLocalhost(String host) {
        if (host == null) {
            return false;
        }
        // Brackets, as in "[::1]", are removed first so that the URL form of a loopback literal
        // also matches. The "127." prefix covers every address in that first octet.
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return h.equalsIgnoreCase("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1");
    }

    /**
     * The first non-loopback, non-link-local IPv4 address of the interface that holds the given
     * address; null when there is none.
     */
    public static InetAddress getFirstIPv4NonLocalSourceAddress(InetAddress address) throws UnknownHostException {
        return getFirstNonLocal(address, true);
    }

    public static InetAddress getFirstIPv6NonLocalSourceAddress(InetAddress address) throws UnknownHostException {
        return getFirstNonLocal(address, false);
    }

    private static InetAddress getFirstNonLocal(InetAddress address, boolean ipv4) throws UnknownHostException {
        NetworkInterface networkInterface;
        try {
            // A null address gives null, the same as an address that no local interface holds. A
            // SocketException from the lookup becomes an UnknownHostException with the same
            // message.
            networkInterface = address == null ? null : NetworkInterface.getByInetAddress(address);
        } catch (SocketException e) {
            throw new UnknownHostException(e.getMessage());
        }
        if (networkInterface == null) {
            return null;
        }
        for (InetAddress candidate : Collections.list(networkInterface.getInetAddresses())) {
            // Loopback and link-local candidates are passed over. For an interface listing fe80::1
            // and then 2001:db8::5, the IPv6 lookup returns 2001:db8::5.
            if ((ipv4 ? isIPv4(candidate) : isIPv6(candidate)) && !candidate.isLoopbackAddress() && !candidate.isLinkLocalAddress()) {
                return candidate;
            }
        }
        return null;
    }
}
