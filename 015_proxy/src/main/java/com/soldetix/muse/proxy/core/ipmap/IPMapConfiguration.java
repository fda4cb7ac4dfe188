/*
 * Keeps a two-way table of address pairs and two fallback flags, and uses them to pick a local
 * source address of the other IP family when a socket's source address and the target host differ
 * in family. addIPMapping resolves both sides to literal host addresses and stores each as the key
 * for the other, so a lookup works from either side. getMappedSourceAddress(InetAddress, String)
 * picks the direction and passes a family test, a flag and a fallback supplier to the
 * four-argument form. That form tries the table first and uses the supplier only when the flag is
 * set. The table is a ConcurrentHashMap, so lookups can run while mappings are added.
 */
package com.soldetix.muse.proxy.core.ipmap;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.CheckedSupplier;
import com.soldetix.muse.proxy.util.IPAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

final class IPMapConfiguration {

    private final boolean fallbackToAnyIPv4;
    private final boolean fallbackToAnyIPv6;
    /**
     * Keys and values are getHostAddress strings, so lookups must use that same textual form,
     * which getMappedIPSource(InetAddress) does.
     */
    private final Map<String, String> ipMappings = new ConcurrentHashMap<>();

    IPMapConfiguration() {
        this(false, false);
    }

    IPMapConfiguration(boolean fallbackToAnyIPv4, boolean fallbackToAnyIPv6) {
        this.fallbackToAnyIPv4 = fallbackToAnyIPv4;
        this.fallbackToAnyIPv6 = fallbackToAnyIPv6;
    }

    boolean isFallbackToAnyIPv4() {
        return this.fallbackToAnyIPv4;
    }

    boolean isFallbackToAnyIPv6() {
        return this.fallbackToAnyIPv6;
    }

    /**
     * A null or empty argument makes this a silent no-op. Each side goes through
     * InetAddress.getByName, which may do a name lookup and throws UnknownHostException before
     * anything is stored. Because both directions are stored, one pair adds two entries. A
     * repeated address overwrites its earlier partner.
     */
    void addIPMapping(String ipV6, String ipV4) throws UnknownHostException {
        if (ipV4 != null && !ipV4.isEmpty() && ipV6 != null && !ipV6.isEmpty()) {
            String resolvedIPv6 = InetAddress.getByName(ipV6).getHostAddress();
            String resolvedipV4 = InetAddress.getByName(ipV4).getHostAddress();

            ipMappings.put(resolvedIPv6, resolvedipV4);
            ipMappings.put(resolvedipV4, resolvedIPv6);
        }
    }

    boolean hasAnyIPMappings() {
        return !this.ipMappings.isEmpty();
    }

    /**
     * Counts entries in both directions, so it is two per added pair unless addresses repeat.
     */
    int getNumberOfMappings() {
        return this.ipMappings.size();
    }

    String getMappedIPSource(String ip) {
        return ipMappings.get(ip);
    }

    String getMappedIPSource(InetAddress inetAddress) {
        return getMappedIPSource(inetAddress.getHostAddress());
    }

    /**
     * Returns null when nothing is configured, when the families already match, or when the lookup
     * fails. Exceptions from the fallback supplier are logged at level 1 and turned into null. For
     * example, an IPv6 socket source with an IPv4 host takes the first branch and looks for an
     * IPv4 partner.
     */
    InetAddress getMappedSourceAddress(InetAddress socketSourceAddress, String host) {
        if (isNotProperlyConfigured()) {
            return null;
        }

        InetAddress mappedSourceAddress = null;

        try {
            if (IPAddressUtils.isIPv6(socketSourceAddress) && IPAddressUtils.isIPv4(host)) {
                mappedSourceAddress = getMappedSourceAddress(socketSourceAddress, IPAddressUtils::isIPv4, this::isFallbackToAnyIPv4, () -> IPAddressUtils.getFirstIPv4NonLocalSourceAddress(socketSourceAddress));
            } else if (IPAddressUtils.isIPv4(socketSourceAddress) && IPAddressUtils.isIPv6(host)) {            
                mappedSourceAddress = getMappedSourceAddress(socketSourceAddress, IPAddressUtils::isIPv6, this::isFallbackToAnyIPv6, () -> IPAddressUtils.getFirstIPv6NonLocalSourceAddress(socketSourceAddress));
            }
        } catch (Exception ex) {
            MuseProxy.log(1, this, String.format("Failed to check for mapped source address. Reason: [%s]", ex.getMessage()));
        }

        return mappedSourceAddress;
    }

    /**
     * True only when the table is empty and both flags are false; the XML loader returns null in
     * that case.
     */
    boolean isNotProperlyConfigured() {
        return !hasAnyIPMappings() && !isFallbackToAnyIPv4() && !isFallbackToAnyIPv6();
    }

    /**
     * The table is tried first, and the supplier runs only if that gave nothing and the flag is
     * true, so a mapped address always wins over the fallback.
     */
    InetAddress getMappedSourceAddress(InetAddress socketSourceAddress, Predicate<InetAddress> ipVersion, BooleanSupplier fallbackVersion, CheckedSupplier<InetAddress, UnknownHostException> publicSourceSuppplier) throws UnknownHostException {
        InetAddress newSource = null;

        if (hasAnyIPMappings()) {
            newSource = getMappedSourceAddress(socketSourceAddress, ipVersion);
        }

        if (newSource == null && fallbackVersion.getAsBoolean()) {
            newSource = publicSourceSuppplier.get();
        }

        return newSource;
    }

    /**
     * The partner string is parsed again. A partner of the wrong family, such as an IPv6 source
     * paired with another IPv6 address, yields null, as does a parse failure.
     */
    InetAddress getMappedSourceAddress(InetAddress socketSourceAddress, Predicate<InetAddress> ipVersion) {
        String mappedSource = getMappedIPSource(socketSourceAddress);

        if (mappedSource != null) {
            try {
                InetAddress innetAddressByName = InetAddress.getByName(mappedSource);
                return ipVersion.test(innetAddressByName) ? innetAddressByName : null;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
}
