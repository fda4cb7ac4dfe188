/*
 * Builds an IPMapConfiguration from the IP_MAP element of an ICEConfiguration. The two fallback
 * flags come from attributes of that element. Address pairs come from numbered ENTRY children,
 * where the key is the IPv6 side and the value is the IPv4 side.
 */
package com.soldetix.muse.proxy.core.ipmap;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.net.UnknownHostException;
import java.util.Objects;

final class IPMapConfigurationLoaderXML implements IPMapConfigurationLoader {
    private final ICEConfiguration configuration;

    public IPMapConfigurationLoaderXML(ICEConfiguration configuration) {
        this.configuration = Objects.requireNonNull(configuration);
    }

    @Override
    public IPMapConfiguration load() {
        boolean fallbackToAnyIPv4 = getFallbackAttributeValue(configuration, "fallbackToAnyIPv4");
        boolean fallbackToAnyIPv6 = getFallbackAttributeValue(configuration, "fallbackToAnyIPv6");
        IPMapConfiguration ipMapConfiguration = new IPMapConfiguration(fallbackToAnyIPv4, fallbackToAnyIPv6);

        // Reading stops at the first entry that lacks either attribute, so a gap ends the scan and
        // any later entries are ignored; at most 8191 entries are read.
        for (int i = 1; i < 8192; i++) {
            String ipV6 = configuration.getRawValueBySelector("IP_MAP/ENTRY[" + i + "]/@key", null);
            String ipV4 = configuration.getRawValueBySelector("IP_MAP/ENTRY[" + i + "]/@value", null);

            if (ipV4 == null || ipV6 == null) {
                break;
            }

            try {
                ipMapConfiguration.addIPMapping(ipV6, ipV4);
            } catch (UnknownHostException e) {
                // An unresolvable entry is logged and skipped, and the loop goes on to the next
                // index.
                MuseProxy.log(1, this, "Invalid IP mapping: " + e.getMessage());
            }
        }

        // Gives null instead of an empty configuration, so callers see the same result as when the
        // section is absent.
        if (ipMapConfiguration.isNotProperlyConfigured()) {
            return null;
        }

        return ipMapConfiguration;
    }

    /**
     * A missing attribute gives null, which parseBoolean turns into false; only "true", in any
     * case, sets a flag.
     */
    static boolean getFallbackAttributeValue(ICEConfiguration configuration, String attributeName) {
        String fallBackToAnyIPv4String = configuration.getAttributeRawValue("IP_MAP", attributeName, null);
        return Boolean.parseBoolean(fallBackToAnyIPv4String);
    }
}
