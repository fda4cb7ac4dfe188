package com.soldetix.muse.proxy.util;

/**
 * One entry of the BINDADDRESS setting: an address, a host name, or a pattern with "*" that
 * matches the addresses of this machine (for example "127.0.0.*"). An empty pattern means all
 * addresses.
 */
public class BindAddressPattern {

    private final String pattern;

    public BindAddressPattern(String pattern) {
        this.pattern = pattern == null ? "" : pattern.trim();
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isWildcard() {
        return pattern.indexOf('*') >= 0;
    }

    /**
     * True when the address matches the pattern.
     */
    public boolean matches(String address) {
        if (pattern.length() == 0) {
            return true;
        }
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        return address != null && address.matches(regex);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
