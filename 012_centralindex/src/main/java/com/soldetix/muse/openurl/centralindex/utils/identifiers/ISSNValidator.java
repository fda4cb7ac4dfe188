/*
 * Pulls an ISSN out of free text and checks it. set() stores the raw value and clears any earlier
 * result, so normalize() must run next to extract the eight-character form. isValid(),
 * normalizedValue() and format() all read that form, and they give false or null until normalize()
 * has found a token.
 */
package com.soldetix.muse.openurl.centralindex.utils.identifiers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISSN identifier. normalize() takes the first ISSN-like token out of the value ("ISSN 1932-7447"
 * gives 19327447); format() gives the hyphenated form NNNN-NNNC. The check digit is verified by the
 * commons validator routines.
 */
public class ISSNValidator implements StandardIdentifier {

    /**
     * The pattern is not anchored, so find() takes the first match anywhere, even inside a longer
     * digit run: "123456789" yields 12345678.
     */
    private static final Pattern ISSN_TOKEN = Pattern.compile("([0-9]{4})-?([0-9]{3}[0-9Xx])");

    private String value;
    private String normalized;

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
        Matcher matcher = ISSN_TOKEN.matcher(value);
        if (matcher.find()) {
            // An input such as "issn 1234-567x" gives groups 1234 and 567x and is stored as
            // 1234567X, so the check character is always upper case and the length is always
            // eight.
            normalized = (matcher.group(1) + matcher.group(2)).toUpperCase();
        }
        return this;
    }

    public boolean isValid() {
        return normalized != null
                && org.apache.commons.validator.routines.ISSNValidator.getInstance().isValid(hyphenated(normalized));
    }

    public StandardIdentifier createChecksum(final boolean calc) {
        return this;
    }

    public String normalizedValue() {
        return isValid() ? normalized : null;
    }

    public String format() {
        String issn = normalizedValue();
        return issn == null ? null : hyphenated(issn);
    }

    private static String hyphenated(final String issn) {
        return issn.substring(0, 4) + "-" + issn.substring(4);
    }
}
