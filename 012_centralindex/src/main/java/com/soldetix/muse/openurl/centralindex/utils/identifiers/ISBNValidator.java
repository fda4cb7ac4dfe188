/*
 * Wraps one ISBN value. set stores the raw text and clears the previous result, normalize extracts
 * a candidate digit string, and isValid and normalizedValue check that string with Apache Commons
 * Validator. normalize must run after set, or the other methods see null.
 */
package com.soldetix.muse.openurl.centralindex.utils.identifiers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISBN-10 or ISBN-13 (EAN) identifier. normalize() takes the first ISBN-like token out of the value
 * ("ISBN 3-9803350-5-4 kart." gives 3980335054); the check digits are verified by the commons
 * validator routines.
 */
public class ISBNValidator implements StandardIdentifier {

    /**
     * At each position the 978/979 form is tried first. For "isbn 0-306-40615-2" the second form
     * matches, with the greedy middle taking "-306-40615-" and the final digit "2".
     */
    private static final Pattern ISBN_TOKEN = Pattern.compile("(97[89][0-9-]{10,14}|[0-9][0-9-]{8,11}[0-9Xx])");

    private String value;
    private String normalized;
    private boolean ean = true;

    public StandardIdentifier set(final CharSequence value) {
        this.value = value == null ? null : value.toString();
        this.normalized = null;
        return this;
    }

    public StandardIdentifier normalize() {
        normalized = null;
        if (value == null) {
            return this;
        }
        Matcher matcher = ISBN_TOKEN.matcher(value);
        if (matcher.find()) {
            // Hyphens are removed and a lowercase x becomes X, giving "0306406152" for the example
            // above.
            normalized = matcher.group(1).replace("-", "").toUpperCase();
        }
        return this;
    }

    public boolean isValid() {
        // False when normalize found no token or was never called.
        return normalized != null
                && org.apache.commons.validator.routines.ISBNValidator.getInstance().isValid(normalized);
    }

    /**
     * Selects the EAN (ISBN-13) form for normalizedValue().
     */
    public StandardIdentifier preferEan(final boolean ean) {
        this.ean = ean;
        return this;
    }

    public StandardIdentifier createChecksum(final boolean calc) {
        return this;
    }

    public String normalizedValue() {
        // With ean true, a valid ISBN-10 comes back converted to 13 digits; an invalid code gives
        // null.
        return normalized == null ? null
                : org.apache.commons.validator.routines.ISBNValidator.getInstance(ean).validate(normalized);
    }

    public String format() {
        return normalizedValue();
    }
}
