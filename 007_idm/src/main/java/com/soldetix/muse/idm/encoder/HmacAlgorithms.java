/*
 * Each constant carries the algorithm string that javax.crypto.Mac.getInstance accepts, exposed
 * through getName.
 */
package com.soldetix.muse.idm.encoder;

/**
 * HMAC algorithms by their JCA names.
 */
public enum HmacAlgorithms {
    HMAC_MD5("HmacMD5"),
    HMAC_SHA_1("HmacSHA1"),
    HMAC_SHA_256("HmacSHA256"),
    HMAC_SHA_384("HmacSHA384"),
    HMAC_SHA_512("HmacSHA512");

    private final String name;

    HmacAlgorithms(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
