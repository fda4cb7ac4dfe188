/*
 * Collects request headers as ordered name and value pairs and prints them one per line for
 * reports.
 */
package com.soldetix.muse.proxy.util.http;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The header pairs of an HTTP request sent by the proxy, kept to report it.
 */
public class HttpRequestHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Header pairs {name, value}, in the order they were added.
     */
    public ArrayList<String[]> pairs = new ArrayList<String[]>(8);

    /**
     * Pairs with a null name or value are ignored.
     */
    public void add(String key, String value) {
        if (key != null && value != null) {
            // Duplicate names are kept as separate pairs, in insertion order.
            pairs.add(new String[] {key, value});
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (String[] pair : pairs) {
            // Each pair prints as "name: value" plus a newline; for example, Host and example.org
            // give "Host: example.org\n".
            buf.append(pair[0]).append(": ").append(pair[1]).append("\n");
        }
        return buf.toString();
    }
}
