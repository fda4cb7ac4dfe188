/*
 * Checks matchURLFilePattern with prefix, suffix and exact patterns, against paths with and
 * without a query.
 */
package com.soldetix.muse.proxy.handler.mapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class URLPatternMatcherTest {

    @Test
    void wildcardsMatchAnySequenceAndADirectoryPatternMatchesItsBarePrefix() {
        assertTrue(URLPatternMatcher.matchURLFilePattern("/services/info", "/services/info/*"));
        assertTrue(URLPatternMatcher.matchURLFilePattern("/services/info/?x=1", "/services/info/*"));
        assertFalse(URLPatternMatcher.matchURLFilePattern("/services/information", "/services/info/*"));
        assertTrue(URLPatternMatcher.matchURLFilePattern("/a/b.css", "*.css"));
        assertFalse(URLPatternMatcher.matchURLFilePattern("/a/b.css?v=1", "*.css"));
        assertTrue(URLPatternMatcher.matchURLFilePattern("/?action=x", "/?*"));
        // A pattern with no wildcard must match the whole path.
        assertFalse(URLPatternMatcher.matchURLFilePattern("/index.html", "/"));
    }
}
