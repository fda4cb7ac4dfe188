/*
 * Generates random strings of letters and digits from a new SecureRandom on each call, with 16
 * characters of both kinds by default.
 */
package com.soldetix.muse.idm.utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public final class RandomUtils {
    public static String generateRandomPassword() {
        return generateRandomPassword(16);
    }

    public static String generateRandomPassword(int numberOfCharacters) {
        return generateRandomPassword(numberOfCharacters, true, true);
    }

    public static String generateRandomPassword(int numberOfCharacters, boolean letters, boolean numbers) {
        // A start and end of 0 select the library's default character range, which the letters and
        // numbers flags then narrow.
        return RandomStringUtils.random(numberOfCharacters, 0, 0, letters, numbers, null, new SecureRandom());
    }

    private RandomUtils() {
        throw new IllegalStateException();
    }
}
