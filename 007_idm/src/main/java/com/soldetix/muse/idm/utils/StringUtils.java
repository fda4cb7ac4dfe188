/*
 * Splits comma-separated text into a list of trimmed, non-blank entries.
 */
package com.soldetix.muse.idm.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StringUtils {
    public static List<String> commaSplit(String input) {
        if (org.apache.commons.lang3.StringUtils.isBlank(input)) {
            return Collections.emptyList();
        }
        // Blank pieces are dropped, so "a, ,b," gives [a, b]. Blank input returns an immutable
        // empty list that callers must not add to.
        String[] commaSplit = input.split(",");
        return Stream.of(commaSplit)
                .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toList());
    }

    private StringUtils() {
        throw new IllegalStateException();
    }
}
