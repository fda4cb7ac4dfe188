package com.soldetix.muse.idm.utils;

public final class SQLUtils {
    /**
     * Wraps the search term in % wildcards unless it already contains one.
     */
    public static String getLikePattern(String searchTerm) {
        // Terms that already contain % are left as given, so "ab%" stays a prefix match. Blank or
        // null terms come back unchanged.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(searchTerm) && !searchTerm.contains("%")) {
            return "%" + searchTerm + "%";
        }
        return searchTerm;
    }

    private SQLUtils() {
        throw new IllegalStateException();
    }
}
