/*
 * Singleton marker pushed after a function's arguments. Evaluation stops collecting arguments when
 * it pops this object.
 */
package com.soldetix.muse.openurl.centralindex.utils.rewrittingurl;

class RewritingFunctionEnd {

    private static RewritingFunctionEnd instance = null;

    private RewritingFunctionEnd() {
    }

    static RewritingFunctionEnd getInstance() {
        if (instance == null) {
            instance = new RewritingFunctionEnd();
        }
        return instance;
    }
}
