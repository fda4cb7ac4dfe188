package com.soldetix.ice.util.barcode;

public class BarcodeUtil {

    /**
     * Validate the barcode (if specified type has check digit the check is also made)
     * @param barcode the barcode to be validated
     * @param pattern the pattern of the barcode taken from config
     * @param type the symbology for which the barcode has to be validated
     * @param failureReason string array to be filled with the failure reason if validation failed
     * @return true if the barcode is valid
     */
    public static boolean validateBarcode(String barcode, String pattern, Symbology type, String [] failureReason) {

        // Without a slot for the reason there is nowhere to report it, so validation fails
        // outright.
        if (failureReason == null || failureReason.length == 0) return false;

        if (barcode == null || pattern == null || barcode.isEmpty() || pattern.isEmpty()) {
            failureReason[ 0 ] = "Barcode or pattern are missing or are empty";
            return false;
        }

        //if type is not provided the default is numeric with mod10 check digit
        if (type == null) type = Symbology.NUMMOD10;

        String origPattern = pattern;

        if (type == Symbology.NUM || type == Symbology.NUMMOD10) {

            // Each '#' stands for one digit, and matches() needs the whole string to fit. For
            // example, "#####" becomes a pattern for exactly five digits.
            pattern = pattern.replace("#", "\\d");

            if (barcode.matches(pattern)) {
                if (type == Symbology.NUMMOD10) {
                    if (barcodeCheckDigitMod10(barcode))
                        return true;
                    else {
                        failureReason[ 0 ] = "Check Digit validation failed";
                    }
                } else
                    // no check digit verification for this type
                    return true;
            } else {
                failureReason[ 0 ] = "The given barcode " + barcode + " does not match the pattern " + origPattern;
            }
        } else if (type == Symbology.CODE39 || type == Symbology.CODE39MOD43) {

            // One start/stop asterisk is removed from each end of both barcode and pattern, so
            // "*ABC*" is checked as "ABC".
            if (barcode.startsWith("*"))
                barcode = barcode.substring(1);
            if (barcode.endsWith("*"))
                barcode = barcode.substring(0, barcode.length() - 1);

            if (pattern.startsWith("*"))
                pattern = pattern.substring(1);
            if (pattern.endsWith("*"))
                pattern = pattern.substring(0, pattern.length() - 1);

            // Each '#' stands for one Code 39 character. Lowercase letters never match.
            pattern = pattern.replace("#", "[0-9A-Z-. $/+%]");

            if (barcode.matches(pattern)) {
                if (type == Symbology.CODE39MOD43) {
                    if (barcodeCheckDigitMod43(barcode))
                        return true;
                    else {
                        failureReason[ 0 ] = "Check Digit validation failed";
                    }
                } else
                    return true;
            } else {
                // This message shows the barcode with its asterisks removed next to the pattern as
                // it was given.
                failureReason[ 0 ] = "The given barcode " + barcode + " does not match the pattern " + origPattern;
            }
        }

        return false;
    }

    public static boolean barcodeCheckDigitMod10(String barcode) {

        // At least one data digit is needed besides the trailing check digit.
        if(barcode == null || barcode.length() < 2)	return false;

        int sum = 0;
        for(int i=0;i < barcode.length() - 1; i++) {

            int dig = barcode.charAt(i) - '0';

            if(dig < 0 || dig > 9)	return false;

            // Digits at odd 1-based positions counted from the left (i = 0, 2, 4...) are doubled.
            // A doubled value of 10 or more has 9 taken off, e.g. 7 gives 14, then 5.
            if(((i + 1) % 2) == 1) {
                dig <<= 1;
                if(dig >= 10) dig -= 9;
            }
            sum += dig;
        }
        // The outer % 10 turns 10 into 0 when the sum is a multiple of 10. For "1234" plus a check
        // digit: 2+2+6+4 = 14, check = 6, so "12346" is valid.
        int check = (10 - (sum % 10)) % 10;
        if(check == (barcode.charAt(barcode.length() - 1)- '0'))
            return true;
        else
            return false;
    }

    public static boolean barcodeCheckDigitMod43(String barcode) {

        if(barcode == null || barcode.length() < 2)	return false;

        // value of each character from ' ' to 'Z' (indexed by char - ' '), -1 for characters not allowed
        byte [] baseVal39 = {38, -1, -1, -1, 39, 42, -1, -1, -1, -1, -1, 41, -1, 36, 37, 40, 0, 1, 2, 3, 4, 5, 6, 7, 8,
                9, -1, -1, -1, -1, -1, -1, -1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35};

        String reverseBaseCode43 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

        int sum = 0;
        for(int i=0;i<barcode.length()-1;i++) {
            int index = barcode.charAt(i) - ' ';
            // This rejects characters below ' ' or past 'Z', including lowercase letters.
            if (index < 0 || index >= baseVal39.length) return false;
            byte dig = baseVal39[index];
            if(dig == -1)	return false;
            sum += dig;
        }
        // The sum modulo 43 picks the expected check character. For example, a sum of 53 gives 53
        // % 43 = 10, so the check character must be 'A'.
        if(reverseBaseCode43.charAt(sum % 43) == barcode.charAt(barcode.length() -1))
            return true;
        else
            return false;
    }

    private BarcodeUtil(){}

    public enum Symbology {
        NUM,              //numeric
        NUMMOD10,         //numeric with mod10 check digit
        CODE39,           //code39 without check digit
        CODE39MOD43       //code39 mod43 (with check digit)
    }
}
