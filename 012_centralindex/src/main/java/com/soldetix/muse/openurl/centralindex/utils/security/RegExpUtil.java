/*
 * Matches a name against a wildcard pattern by turning the pattern into a case-insensitive
 * java.util.regex expression. The whole name must match.
 */
package com.soldetix.muse.openurl.centralindex.utils.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpUtil {

    /**
     * It verifies whether a given name matches a certain pattern or not.
     * In case of exceptions during the matching, the default value is
     * false (not matching).
     */
    public static boolean match(String name, String pattern) {

        try {

            // Wrapping both the expression and the name in double quotes makes find() succeed only
            // across the whole name. For example, "*.sample.example" becomes
            // \".*\.sample\.example\" and matches "node.sample.example".
            Pattern pattern1 = Pattern.compile("\\\"" + RegExpUtil.translateToRegExp(pattern) + "\\\"", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern1.matcher("\"" + name + "\"");
            return matcher.find();

        } catch (Exception ex) {
            // A null pattern, or characters such as '(' or '[' that pass through unescaped and
            // form an invalid expression, all end here as false.
            return false;
        }

    }

    /**
     * It converts the expression to the expression accepted by the Pattern class
     * @param pattern - the given expression
     * @return the expression accepted by the Pattern class
     */
    public static String translateToRegExp(String pattern) {

        StringBuffer regExp = new StringBuffer();

        for (int i = 0; i < pattern.length(); i++) {

            // '*' becomes ".*", '?' becomes '.', and '.' and '\' are escaped. Every other
            // character, including other regex metacharacters, is copied as is.
            switch (pattern.charAt(i)) {

                case '*':
                    regExp.append(".*");
                    break;

                case '?':
                    regExp.append('.');
                    break;

                // escaping reserved characters
                case '.':    // escape period -> \.
                    regExp.append("\\.");
                    break;

                case '\\':
                    regExp.append("\\\\");
                    break;

                default:
                    regExp.append(pattern.charAt(i));
            }

        }
        return regExp.toString();
    }

    /**
     * Testing purpose
     */
    public static void main(String[] args) {
        System.out.println(match("node.sample.example", "*.sample.example"));
    }

}
