/*
 * Wraps an injected PasswordEncoder to encode and match passwords, and offers static helpers that
 * hex-encode a message digest of a string and build random tokens from it. encode rejects blank
 * input before delegating, while matches delegates without any check. generateToken digests the
 * given string, the current millisecond time and a random UUID with the ShaAlgorithms.SHA_512
 * name, so two calls with the same input differ. SHAPasswordEncoder calls hash for every encode.
 */
package com.soldetix.muse.idm.encoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * The util class for password encoders.
 */
@Component
@AllArgsConstructor
@SuppressWarnings("squid:S1118")
public class EncoderUtils {
    private static final Logger log = LogManager.getLogger(EncoderUtils.class);
    /**
     * Resolved once when the class loads; generateToken always digests with this name.
     */
    private static final String DEFAULT_HASH_ALGORITHM = ShaAlgorithms.SHA_512.getName();

    /**
     * Set through the Lombok all-args constructor, which Spring uses to inject the bean.
     */
    private final PasswordEncoder passwordEncoder;

    /**
     * Encodes the password from the input sequence.
     *
     * @param text The input sequence - non-hashed password
     * @return The result of encoding the password from the input sequence.
     * @throws IllegalArgumentException in case a blank password was passed as method parameter
     */
    public String encode(String text) {
        // Blank covers null, empty and whitespace-only, so "  " is refused here instead of
        // reaching the encoder.
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException("Blank text for encoding not allowed.");
        }

        return passwordEncoder.encode(text);
    }

    /**
     * Compares encoded and non-encoded password
     *
     * @param rawPassword     The raw password - non-hashed
     * @param encodedPassword The password's hash
     * @return true if encoded and non-encoded passwords are the same
     */
    public boolean matches(String rawPassword, String encodedPassword) {
        // No blank check here; null handling is left to the injected encoder.
        return passwordEncoder.matches(rawPassword, encodedPassword);
    }


    /**
     * Generates an unique token value.
     *
     * @param email The string that should be used to create an unique hash.
     * @return The generated token.
     */
    public static String generateToken(String email) {
        // A null email becomes the text "null" through string concatenation instead of failing.
        return EncoderUtils.hash(email +
                System.currentTimeMillis() +
                UUID.randomUUID().toString(), DEFAULT_HASH_ALGORITHM);
    }

    /**
     * Computes hash on the provided text using the given hash algorithm
     *
     * @param text          The token for hashing - non-hashed token
     * @param hashAlgorithm The hash algorithm
     * @return The encoded hashed string in hex
     */
    public static String hash(String text, String hashAlgorithm) {
        // Only the algorithm is checked; a null text fails at getBytes below with a
        // NullPointerException, which is not caught.
        if (StringUtils.isBlank(hashAlgorithm)) {
            throw new IllegalArgumentException("Invalid hash algorithm provided.");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            byte[] textByteArray = text.getBytes(StandardCharsets.UTF_8);
            byte[] encodedhash = digest.digest(textByteArray);
            // Each digest byte becomes two hex characters, so a 64-byte digest gives a
            // 128-character string.
            char[] hexEncodedHash = Hex.encode(encodedhash);
            return new String(hexEncodedHash);
        } catch (NoSuchAlgorithmException e) {
            log.error("The algorithm with [{}] name was not found.", hashAlgorithm, e);
            // Wrapped as IllegalArgumentException, the type PasswordEncoderServiceImpl.encode
            // catches and turns into an empty result.
            throw new IllegalArgumentException(e);
        }
    }

}
