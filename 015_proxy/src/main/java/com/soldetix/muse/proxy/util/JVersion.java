/*
 * Reads the running platform's specification version property and reduces it to a single feature
 * number.
 */
package com.soldetix.muse.proxy.util;

/**
 * The version of the running Java platform.
 */
public class JVersion {

    /**
     * The feature number of the specification version: 8 for "1.8", 17 for "17".
     */
    public static int getSpecificationVersion() {
        String version = System.getProperty("java.specification.version");
        // Versions up to 8 carry the "1." prefix, so "1.7" becomes 7; later versions are plain
        // numbers.
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        return Integer.parseInt(version);
    }
}
