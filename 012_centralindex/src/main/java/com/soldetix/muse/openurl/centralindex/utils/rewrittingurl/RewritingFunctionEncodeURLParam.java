/*
 * Implements encodeURLParam. It concatenates the argument strings in order, skipping null entries,
 * and URL-encodes the result as UTF-8 form data, where spaces become '+'. The rewriting
 * information table is not read.
 */
package com.soldetix.muse.openurl.centralindex.utils.rewrittingurl;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

class RewritingFunctionEncodeURLParam implements RewritingFunction {

    public RewritingFunctionEncodeURLParam() {
    }

    @Override
    public String process(Vector parameters, Hashtable rewritingInformation) {

        StringBuffer parametersBuffer = new StringBuffer();
        for (int i = 0; i < parameters.size(); i++) {
            String currentParameter = (String) parameters.elementAt(i);
            if (currentParameter != null) {
                parametersBuffer.append(currentParameter);
            }
        }

        // If encoding throws, the joined text is returned unencoded instead of failing the
        // rewrite.
        try {
            return URLEncoder.encode(parametersBuffer.toString(), "UTF-8");
        } catch (Exception e) {
            return parametersBuffer.toString();
        }
    }
}
