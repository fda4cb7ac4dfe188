package com.soldetix.muse.openurl.centralindex.utils.identifiers;

/**
 * Various standard identifiers utilities
 * 
 */
public class IdentifierUtils {

    static public final String DEFAULT_ISBN_FORMAT = "ISO2108";
    static public final String DEFAULT_ISSN_FORMAT = "ISO3297";

    /**
     * Normalizes an ISBN, preferring the EAN form.
     * 
     * @param isbn
     *            the ISBN to normalize
     * @return the normalized value, or null if the ISBN is missing or invalid
     */
    public static String normalizeISBN(String isbn) {
        ISBNValidator validator = new ISBNValidator();
        String normalizedValue = null;
        // Null or empty input skips the validator and yields null.
        if (isbn != null && isbn.length() > 0) {
            validator.set(isbn);
            validator.normalize();
            if (validator.isValid()) {
                //TODO: consider option to create EAN or ISBN13
                validator.preferEan(true);
                normalizedValue = validator.normalizedValue();
                // An empty result is reported as null, the same as missing or invalid input.
                if (normalizedValue == null || normalizedValue.isEmpty()) {
                    return null;
                } else {
                    return normalizedValue;
                }
            }
        }
        return null;
    }

    /**
     * Formats an ISSN using the validator's format.
     * 
     * @param issn
     *            the ISSN to format
     * @return the formatted value, or null if the ISSN is missing or invalid
     */
    public static String normalizeISSN(String issn) {
        ISSNValidator validator = new ISSNValidator();
        String normalizedValue = null;
        if (issn != null && issn.length() > 0) {
            validator.set(issn);
            validator.normalize();
            if (validator.isValid()) {
                // This returns format(), not normalizedValue(). An empty result is not mapped to
                // null here.
                normalizedValue = validator.format();
                return normalizedValue;
            }
        }
        return null;
    }

    /**
     * Prints sample inputs, some with prefixes and trailing text, with their results.
     */
    public static void main(String[] args) {

        String[] isbns = new String[3];
        isbns[0] = "ISBN 3-9803350-5-4 kart. : DM 24.00";
        isbns[1] = "978-3-551-75213-0";
        isbns[2] = "9783980335058";
        for (String isbn : isbns) {
            System.out.println("Format [" + isbn + "]=" + normalizeISBN(isbn));
        }

        String[] issns = new String[4];
        issns[0] = "ISSN 1932-7447";
        issns[1] = "1869-7127";
        issns[2] = "0729-011X";
        issns[3] = "1234-1234";
        for (String issn : issns) {
            System.out.println("Format [" + issn + "]=" + normalizeISSN(issn));
        }
        
        System.out.println(normalizeISBN("978-1-84311-077-4"));
    }

}
