/*
 * Decides whether an input matches any configured pattern. Each pattern counts either as a literal
 * compared without regard to case or as a Java regex that must match the whole input. An empty or
 * null list matches everything, and blank entries are skipped.
 */
package com.soldetix.muse.idm.utils;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PatternUtils {
    private final static Logger log = LogManager.getLogger(PatternUtils.class);

    public static boolean matches(List<String> patterns, String input) {
        if (org.apache.commons.collections.CollectionUtils.isEmpty(patterns)) {
            return true;
        }
        return patterns.stream()
                .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
                .map(String::trim)
                .anyMatch(emailDomainPattern -> equalsOrMatches(emailDomainPattern, input));
    }

    static boolean equalsOrMatches(String pattern, String input) {
        try {
            // Pattern.matches needs a full-string match, so "example\.org" does not match
            // "mail.example.org". An invalid regex is logged and counts as no match.
            if (pattern.equalsIgnoreCase(input) || Pattern.matches(pattern, input)) {
                return true;
            }
        } catch (Exception e) {
            log.error("Failed to validate the [{}] input against the [{}] pattern.", input, pattern, e);
        }
        return false;
    }

    private PatternUtils() {
        throw new IllegalStateException();
    }
}
