/*
 * Implements Spring's PasswordEncoder as an unsalted hex digest. encode passes the text and the
 * configured algorithm to EncoderUtils.hash, and matches re-encodes the raw password and compares
 * the two hex strings. The constructor checks the algorithm once against the ShaAlgorithms names,
 * so a built instance always holds a supported name.
 */
package com.soldetix.muse.idm.encoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;

/**
 * Password encoder which hashes passwords with a SHA algorithm.
 */
@SuppressWarnings("squid:S1118")
public class SHAPasswordEncoder implements PasswordEncoder {
    private static final Logger log = LogManager.getLogger(SHAPasswordEncoder.class);
    /**
     * A read-only view of the ShaAlgorithms set; validate checks names against it by exact,
     * case-sensitive match.
     */
    protected static final Set<String> SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(ShaAlgorithms.getAlgorithms());

    private final String hashAlgorithm;

    /**
     * Init a new encoder with a specified hash algorithm.
     *
     * @param hashAlgorithm The hash algorithm.
     * @throws IllegalArgumentException is thrown in case of a non-supported
     *                                  hash algorithm was provided.
     */
    public SHAPasswordEncoder(String hashAlgorithm) {
        // Runs before the field is assigned, so an unsupported name throws and no instance is
        // created.
        validate(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    public String encode(CharSequence text) {
        // No salt is added, so the same text always yields the same hex string; a null text throws
        // from toString.
        return EncoderUtils.hash(text.toString(), hashAlgorithm);
    }

    /**
     * Validates if the provided password is equal to the password specified in the form of the hash.
     *
     * @param rawPassword     The raw password - as input by the user.
     * @param encodedPassword The hash value of the password.
     * @return true if the provided password is equal to the password specified in the form of the hash.
     * otherwise, false.
     */
    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // Checked first, so a null or empty stored hash never matches, even against an empty raw
        // password.
        if (StringUtils.isEmpty(encodedPassword)) {
            log.warn("Empty encoded password.");
            return false;
        }

        // A null or empty raw password is refused without hashing.
        if (StringUtils.isEmpty(rawPassword)) {
            log.warn("Empty raw password.");
            return false;
        }

        String encodedRawPassword = encode(rawPassword);
        // MessageDigest.isEqual compares whole byte arrays instead of stopping at the first
        // difference. The match is byte-exact, so a hex string in another letter case never
        // matches.
        return MessageDigest.isEqual(encodedPassword.getBytes(StandardCharsets.UTF_8),
                encodedRawPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Both failures throw IllegalArgumentException, first for a null or blank name, then for one
     * outside SUPPORTED_ALGORITHMS.
     */
    void validate(String hashAlgorithm) {
        Assert.hasText(hashAlgorithm, "The hash algorithm must be not blank.");
        if (!SUPPORTED_ALGORITHMS.contains(hashAlgorithm)) {
            throw new IllegalArgumentException("Not supported hash algorithm. Supported values are: " + SUPPORTED_ALGORITHMS);
        }
    }

    /**
     * Returns the hash algorithm.
     *
     * @return The hash algorithm.
     */
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

}
