package com.soldetix.muse.proxy.util.http;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The request line and header pairs of an HTTP request sent by the proxy, kept to report it.
 */
public class HttpRequestHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Header pairs {name, value}, in the order they were added.
     */
    public ArrayList<String[]> pairs = new ArrayList<String[]>(8);

    private String requestLine = null;

    public HttpRequestHeader() {
    }

    public HttpRequestHeader(String requestLine) {
        this.requestLine = requestLine;
    }

    /**
     * Pairs with a null name or value are ignored.
     */
    public void add(String key, String value) {
        if (key != null && value != null) {
            pairs.add(new String[] {key, value});
        }
    }

    public String getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(String requestLine) {
        this.requestLine = requestLine;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (requestLine != null) {
            buf.append(requestLine).append("\n");
        }
        for (String[] pair : pairs) {
            buf.append(pair[0]).append(": ").append(pair[1]).append("\n");
        }
        return buf.toString();
    }
}
