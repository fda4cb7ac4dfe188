/*
 * Defines proxy chaining levels, each labelled with its own constant name, and maps a label back
 * to its constant by a linear scan.
 */
package com.soldetix.muse.proxy.core;

public enum ProxyChainingDetailsLevel {

    NO_PROXY("NO_PROXY"),

    NAVIGATION_SESSION_LEVEL("NAVIGATION_SESSION_LEVEL"),

    SOURCE_LEVEL("SOURCE_LEVEL"),

    APPLICATION_LEVEL("APPLICATION_LEVEL"),

    LOGIN_LEVEL("LOGIN_LEVEL"),

    GLOBAL_LEVEL("GLOBAL_LEVEL");

    private String label = null;

    ProxyChainingDetailsLevel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return this.label;
    }

    public static ProxyChainingDetailsLevel getValueByLabel(String label)
    {
        // Null or empty labels, like unmatched ones, give null rather than an exception.
        if(label == null || label.length() == 0) return null;

        for(ProxyChainingDetailsLevel item : ProxyChainingDetailsLevel.values())
        {
            // Matching is exact and case-sensitive, so "source_level" finds nothing.
            if(item.getLabel().equals(label))
            {
                return item;
            }
        }

        return null;
    }
}
