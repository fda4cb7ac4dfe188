/*
 * Reads the running Java's specification version and reduces it to its major number.
 */
package com.soldetix.muse.install.ismp;

/**
 * Facts about the Java that runs Muse.
 */
public class RunMuse {

    /**
     * The major Java version: 8 for "1.8", 17 for "17".
     */
    public static int getSpecificationVersion() {
        // "1.8" loses its "1." prefix to give 8, and "17" stays 17. A missing property or text
        // such as "abc" yields 0, through the default or the catch.
        String v = System.getProperty("java.specification.version", "0");
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int dot = v.indexOf('.');
        try {
            return Integer.parseInt(dot == -1 ? v : v.substring(0, dot));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
