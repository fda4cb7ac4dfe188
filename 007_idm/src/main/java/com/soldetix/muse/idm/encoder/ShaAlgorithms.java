/*
 * Constants map to MessageDigest algorithm names, and getAlgorithms lists those names as strings.
 */
package com.soldetix.muse.idm.encoder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SHA message digest algorithms by their JCA names.
 */
public enum ShaAlgorithms {
    SHA_1("SHA-1"),
    SHA_256("SHA-256"),
    SHA_384("SHA-384"),
    SHA_512("SHA-512");

    private final String name;

    ShaAlgorithms(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new LinkedHashSet on every call, keeping declaration order: SHA-1, SHA-256,
     * SHA-384, SHA-512.
     */
    public static Set<String> getAlgorithms() {
        Set<String> algorithms = new LinkedHashSet<>();
        for (ShaAlgorithms algorithm : values()) {
            algorithms.add(algorithm.getName());
        }
        return algorithms;
    }
}
