/*
 * Holds the storage options of the global information base password; NONE is the only one.
 */
package com.soldetix.muse.proxy.util;

/**
 * Settings of the global information base.
 */
public class GlobalInfoBaseUtils {

    /**
     * How the GLOBAL_IB_PASSWORD value is stored.
     */
    public enum GlobalInfoBasePasswordEncryption {
        NONE
    }
}
