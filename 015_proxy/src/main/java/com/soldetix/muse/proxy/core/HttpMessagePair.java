/*
 * Pairs a request with its reply for tracing.
 */
package com.soldetix.muse.proxy.core;

/**
 * A request and the reply it got, kept for tracing.
 */
public class HttpMessagePair {

    private Request request = null;
    private Reply reply = null;

    public HttpMessagePair(Request request, Reply reply) {
        this.request = request;
        this.reply = reply;
    }

    public Request getRequest() {
        return request;
    }

    public Reply getReply() {
        return reply;
    }
}
