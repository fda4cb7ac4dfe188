/*
 * Validates typed one-time codes before they are parsed.
 */
package com.soldetix.muse.idm.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of the codes typed in the TOTP forms.
 */
public final class TOTPUtils {

    /**
     * True when the text is made of digits only and fits in a long.
     */
    public static boolean isValidLong(String text) {
        // isNumeric rejects null, empty text and signs, so "-1" or "+1" never passes.
        if (!StringUtils.isNumeric(text)) {
            return false;
        }
        try {
            // Still needed because a digit string can overflow long, e.g. 99999999999999999999
            // throws here and yields false.
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private TOTPUtils() {
        throw new IllegalStateException();
    }
}
