/*
 * Checked exception carrying only a message, for a licence file that fails its checks.
 */
package com.soldetix.muse.proxy.util.serial;

/**
 * Raised when the License Key File is missing or not valid.
 */
public class InvalidMuseProxySerialException extends Exception {

    public InvalidMuseProxySerialException(String message) {
        super(message);
    }
}
