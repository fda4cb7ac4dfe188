package com.soldetix.muse.proxy.core;

/**
 * A filter that may change a reply before it is sent to the client.
 */
public interface ReplyFilter extends Filter {

    public void filter(Reply reply) throws FilterException;
}
