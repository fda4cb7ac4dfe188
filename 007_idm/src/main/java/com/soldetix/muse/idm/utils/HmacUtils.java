/*
 * Computes hex-encoded HMACs of UTF-8 strings and supplies a timestamp in seconds. The
 * per-algorithm methods only pick a name from HmacAlgorithms and pass it to hmacHex. hmacHex
 * builds the key, initialises a new Mac and hex-encodes the digest through EncoderUtils. Failures
 * are logged and turned into a null return rather than an exception.
 */
package com.soldetix.muse.idm.utils;

import com.soldetix.muse.idm.encoder.HmacAlgorithms;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HmacUtils {
    private final static Logger log = LogManager.getLogger(HmacUtils.class);

    public static String hmacMD5Hex(String toBeHashed, String secretKey) {
        return hmacHex(toBeHashed, secretKey, HmacAlgorithms.HMAC_MD5.getName());
    }

    public static String hmacSHA1Hex(String toBeHashed, String secretKey) {
        return hmacHex(toBeHashed, secretKey, HmacAlgorithms.HMAC_SHA_1.getName());
    }

    public static String hmacSHA256Hex(String toBeHashed, String secretKey) {
        return hmacHex(toBeHashed, secretKey, HmacAlgorithms.HMAC_SHA_256.getName());
    }

    public static String hmacSHA384Hex(String toBeHashed, String secretKey) {
        return hmacHex(toBeHashed, secretKey, HmacAlgorithms.HMAC_SHA_384.getName());
    }

    public static String hmacSHA512Hex(String toBeHashed, String secretKey) {
        return hmacHex(toBeHashed, secretKey, HmacAlgorithms.HMAC_SHA_512.getName());
    }

    public static String hmacHex(String toBeHashed, String secretKey, String algorithm) {
        try {
            // The key string is encoded as UTF-8 bytes, so both sides must encode the secret the
            // same way to get matching digests.
            byte[] secretKeyBytes = secretKey.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, algorithm);
            // A new Mac for each call avoids sharing one stateful instance across threads.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            byte[] toBeHashedBytes = toBeHashed.getBytes(StandardCharsets.UTF_8);
            byte[] hmacResultBytes = mac.doFinal(toBeHashedBytes);
            return EncoderUtils.encodeHexString(hmacResultBytes);
        } catch (NullPointerException | IllegalArgumentException | NoSuchAlgorithmException | InvalidKeyException e) {
            log.error("Failed to create the HMAC hash.", e);
        }
        return null;
    }

    public static String getTimestamp() {
        // Whole seconds since the epoch: integer division drops the milliseconds, so 1700000000999
        // ms gives "1700000000".
        long timestamp = System.currentTimeMillis() / 1000;
        return String.valueOf(timestamp);
    }

    private HmacUtils() {
        throw new IllegalStateException();
    }
}
