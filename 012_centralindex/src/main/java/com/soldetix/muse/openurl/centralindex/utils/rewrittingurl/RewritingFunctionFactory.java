/*
 * Maps a function name, ignoring case, to a new function. Only encodeURLParam is recognized; any
 * other name yields null.
 */
package com.soldetix.muse.openurl.centralindex.utils.rewrittingurl;

class RewritingFunctionFactory {

    public static RewritingFunction createFunction(String rewritingFunctionName) {

        if (rewritingFunctionName.equalsIgnoreCase("encodeURLParam")) {
            return new RewritingFunctionEncodeURLParam();
        }
        return null;
    }
}
