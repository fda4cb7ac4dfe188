/*
 * Wraps one BINDADDRESS pattern string and hands matching to
 * MuseProxyServerUtils.matchSinglePattern.
 */
package com.soldetix.muse.proxy.util;

/**
 * One entry of the BINDADDRESS setting: an address, a host name, or a pattern with "*" that
 * matches the addresses of this machine (for example "127.0.0.*").
 */
public class BindAddressPattern {

    private final String pattern;

    public BindAddressPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * Only '*' counts here, so "127.0.0.?" is not a wildcard by this test; the pattern must not be
     * null.
     */
    public boolean isWildcard() {
        return pattern.indexOf('*') >= 0;
    }

    /**
     * True when the address matches the pattern ("*" and "?" as wildcards, case ignored).
     */
    public boolean matches(String address) {
        return MuseProxyServerUtils.matchSinglePattern(address, pattern);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
