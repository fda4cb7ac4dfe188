/*
 * Wraps Spring Security's Hex codec, which turns each byte into two hexadecimal characters, e.g.
 * bytes 0x0f, 0xa0 become "0fa0".
 */
package com.soldetix.muse.idm.utils;

import org.springframework.security.crypto.codec.Hex;

/**
 * Text encodings of binary values.
 */
public final class EncoderUtils {

    /**
     * Lower-case hexadecimal form of the bytes.
     */
    public static String encodeHexString(byte[] bytes) {
        return new String(Hex.encode(bytes));
    }

    private EncoderUtils() {
        throw new IllegalStateException();
    }
}
