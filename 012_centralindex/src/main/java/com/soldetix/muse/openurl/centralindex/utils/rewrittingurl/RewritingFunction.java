/*
 * Contract for rule functions: turns a call's collected arguments into one string.
 */
package com.soldetix.muse.openurl.centralindex.utils.rewrittingurl;

import java.util.Hashtable;
import java.util.Vector;

interface RewritingFunction {

    public String process(Vector parameters, Hashtable rewritingInformation);
    
}
