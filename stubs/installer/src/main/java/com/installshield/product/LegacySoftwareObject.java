/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

/** A product found in the legacy registry. */
public class LegacySoftwareObject {
    private final String installLocation;

    public LegacySoftwareObject(String installLocation) {
        this.installLocation = installLocation;
    }

    public String getInstallLocation() {
        return installLocation;
    }
}
