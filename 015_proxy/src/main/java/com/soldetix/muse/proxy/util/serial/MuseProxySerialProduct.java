/*
 * Lists the products a serial can unlock. Each constant pairs its number in the serial with a
 * display label, and only one product is defined.
 */
package com.soldetix.muse.proxy.util.serial;

/**
 * The products a serial number can enable, with their identifiers in the serial.
 */
public enum MuseProxySerialProduct {

    PROXY_APPLICATIONS(52, "Proxy Applications");

    private final int identifier;
    private final String label;

    private MuseProxySerialProduct(int identifier, String label) {
        this.identifier = identifier;
        this.label = label;
    }

    public int getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }
}
