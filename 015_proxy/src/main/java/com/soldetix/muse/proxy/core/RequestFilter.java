/*
 * Declares the single hook a request filter implements to change a request before it is forwarded;
 * failures are reported as FilterException.
 */
package com.soldetix.muse.proxy.core;

/**
 * A filter that may change a request before it is sent on.
 */
public interface RequestFilter extends Filter {

    public void filter(Request request) throws FilterException;
}
