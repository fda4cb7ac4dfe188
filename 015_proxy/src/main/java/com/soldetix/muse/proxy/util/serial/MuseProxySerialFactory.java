/*
 * Produces MuseProxySerial instances, each loaded fresh from a licence file. The no-argument
 * method returns the supplied serial when one is set and otherwise reads the default location. The
 * one-argument method always builds a new object and leaves validity to load(), so nothing is
 * cached between calls.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.ice.util.configuration.ICEConfiguration;

/**
 * Creates the MuseProxySerial from the License Key File.
 */
public class MuseProxySerialFactory {

    /**
     * The License Key File the proxy starts with.
     */
    public static final String SERIAL_PROPERTIES_LOCATION = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/serial.properties");

    /**
     * A licence result handed in by a test's own call through supplyMuseProxySerial; null
     * otherwise, so a user's start always reads the License Key File.
     */
    private static MuseProxySerial suppliedMuseProxySerial = null;

    /**
     * Package-visible seam for tests: the given serial is returned by createMuseProxySerial()
     * instead of the one read from the License Key File. No file, setting or start option can
     * set it.
     */
    static void supplyMuseProxySerial(MuseProxySerial museProxySerial) {
        suppliedMuseProxySerial = museProxySerial;
    }

    public static MuseProxySerial createMuseProxySerial() throws InvalidMuseProxySerialException {
        // A supplied serial skips the file read entirely.
        if (suppliedMuseProxySerial != null) {
            return suppliedMuseProxySerial;
        }
        return createMuseProxySerial(SERIAL_PROPERTIES_LOCATION);
    }

    /**
     * Loads the serial from the given License Key File; a missing or invalid file raises
     * InvalidMuseProxySerialException.
     */
    public static MuseProxySerial createMuseProxySerial(String licenseKeyFileLocation) throws InvalidMuseProxySerialException {
        // Any InvalidMuseProxySerialException from load() propagates unchanged, so a partly loaded
        // object is never returned.
        MuseProxySerial museProxySerial = new MuseProxySerial();
        museProxySerial.load(licenseKeyFileLocation);
        return museProxySerial;
    }
}
