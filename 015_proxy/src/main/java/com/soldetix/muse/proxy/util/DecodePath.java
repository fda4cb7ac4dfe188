/*
 * Function that decodes a URL path while keeping '+' literal; null passes through as null.
 */
package com.soldetix.muse.proxy.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Decodes the %XX escapes (UTF-8) of a local request path, for example "/Muse%20Proxy.pdf" to
 * "/Muse Proxy.pdf"; a '+' stays a '+'. MuseProxyServerUtils loads it by name. A malformed escape
 * throws IllegalArgumentException.
 */
public class DecodePath implements Function<String, String> {

    @Override
    public String apply(String path) {
        // Turning '+' into "%2B" first stops URLDecoder from making it a space: "/a+b%20c" becomes
        // "/a%2Bb%20c" and then "/a+b c".
        return path == null ? null : URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
