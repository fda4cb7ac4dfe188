/*
 * Lets tests start the proxy without a real serial. The licence factory is given a serial object
 * whose validity, upgrade, enabled and link checks all return true. main makes the factory call
 * before it runs MuseProxy.main, so that serial is already in place when the proxy starts.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * Test side of the licence seam: a licence result that the tests hand in themselves, and a main
 * that does so before running the real MuseProxy.main (used by ProxyTestSupport).
 */
public class TestLicence {

    /**
     * A serial whose lifespan, upgrade and enabled checks pass; it holds no serial number.
     */
    public static MuseProxySerial licensed() {
        // An anonymous subclass that overrides only the checks below. Any method it does not
        // override, including those dealing with the serial number, keeps whatever MuseProxySerial
        // does.
        return new MuseProxySerial() {
            @Override
            public boolean isLifeSpanValid() {
                return true;
            }

            @Override
            public boolean checkLifeSpanValidity() {
                return true;
            }

            @Override
            public boolean isUpgradeValid() {
                return true;
            }

            @Override
            public boolean checkUpgradeValidity() {
                return true;
            }

            @Override
            public boolean checkEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean areProxyApplicationsAvailable() {
                return true;
            }

            @Override
            public boolean getEnableType1Links() {
                return true;
            }
        };
    }

    /**
     * Hands in the test licence, then starts the proxy with the given arguments.
     */
    public static void main(String[] args) {
        // This must come before MuseProxy.main. Swapping the two lines would start the proxy
        // before the test serial is supplied.
        MuseProxySerialFactory.supplyMuseProxySerial(licensed());
        MuseProxy.main(args);
    }
}
