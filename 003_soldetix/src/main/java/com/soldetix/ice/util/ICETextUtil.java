package com.soldetix.ice.util;

public class ICETextUtil {


    /**
     * Removes all EOL's (\r and \n) from a string
     *
     * @param where The string where EOL are removed
     * @return The modified string
     */
    public static String removeEOL(final String where) {
        // Null, empty, or EOL-free input is returned as the same instance, with no copy made.
        if (where == null || where.isEmpty() || !(where.contains("\r") || where.contains("\n"))){
            return where;
        }
        final StringBuilder result = new StringBuilder();
        int currentPosition = -1;
        while(++currentPosition < where.length())
        {
            char currentChar = where.charAt(currentPosition);
            if(currentChar == '\r' || currentChar == '\n')
            {
                // A run of EOL characters is handled only at its first character, and later ones
                // are dropped. An EOL at index 0 is always dropped.
                if(currentPosition>0
                        && where.charAt(currentPosition-1)!='\r' && where.charAt(currentPosition-1)!='\n')
                {
                    // A space is added only when the previous character and the immediately
                    // following one are not blanks or tabs. A following EOL counts as non-blank.
                    // For example, "a\nb" gives "a b", "a \nb" gives "a b", and "a\n\r\n\r" gives
                    // "a ".
                    if(currentPosition>0 && !isWhitespaceWithoutEOL(where.charAt(currentPosition-1))
                        && currentPosition<where.length()-1 && !isWhitespaceWithoutEOL(where.charAt(currentPosition+1))) {
                        result.append(' ');
                    }
                }
            }
            else
            {
                result.append(currentChar);
            }
        }
        return result.toString();
    }

    /**
     * Equivalent to Character.isWhitespace(ch), but where '\r' and '\n' result in false
     *
     * @param ch the char to be matched
     * @return true if ch is whitespace and not '\r'|'\n'
     */
    private static final boolean isWhitespaceWithoutEOL(char ch) {
        return (ch == '\r' || ch == '\n') ? false : Character.isWhitespace(ch);
    }

    public static void main(String [] args)
    {
        System.out.println(">"+ICETextUtil.removeEOL("a\n\r\n\r")+"<");
    }
}
