/*
 * Models one rule: a key, a source that reads a value from the request, ordered allow and deny
 * patterns, and two fallback results. validate reads the value through the chosen ExtractFrom
 * source and walks the patterns in insertion order. The first pattern that matches decides the
 * result. The source also performs the matching, so IP and COUNTRY replace regular expressions
 * with their own comparisons.
 */
package com.soldetix.muse.proxy.authentication.rules.model;

import com.soldetix.muse.openurl.centralindex.utils.security.RegExpUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Class that model a single rule under the given <PRE> configuration section
 */
public class AuthenticationRuleData {
    private final String key;
    private final ExtractFrom extractFrom;
    private final boolean ifMissingReturn;
    private final boolean ifNoMatchReturn;

    /**
     * Allow and deny patterns share one list, so their order, not their type, decides which wins.
     */
    private final List<MatchRule> matchRules = new ArrayList<>();

    public AuthenticationRuleData(String key, String from, boolean ifMissingReturn, boolean ifNoMatchReturn) {
        this.key = key;
        this.extractFrom = ExtractFrom.fromString(from, key);
        this.ifMissingReturn = ifMissingReturn;
        this.ifNoMatchReturn = ifNoMatchReturn;
    }

    public boolean validate(Request request, RequestParameters requestParameters) {
        String extractedValue = extractFrom.getValue(key, request, requestParameters);
        // A null or empty value counts as missing and returns ifMissingReturn without testing any
        // pattern.
        if (Objects.nonNull(extractedValue) && !extractedValue.isEmpty()) {
            for (MatchRule currentMatchRule : matchRules) {
                MatchRuleResult matchRuleResult = currentMatchRule.matches(extractedValue, extractFrom);
                // For example, with DENY a.* before ALLOW .* and the value abc, the deny pattern
                // matches first and the rule returns false.
                switch (matchRuleResult) {
                    case ALLOWED:
                        return true;
                    case DENIED:
                        return false;
                }
            }
            // Also reached when there are no patterns, so such a rule returns ifNoMatchReturn for
            // any present value.
            return ifNoMatchReturn;
        }
        return ifMissingReturn;
    }


    public void addAllowMatchRule(String pattern, boolean cs) {
        addMatchRule(RuleType.ALLOW, pattern, cs);
    }

    public void addDenyMatchRule(String pattern, boolean cs) {
        addMatchRule(RuleType.DENY, pattern, cs);
    }

    private void addMatchRule(RuleType type, String pattern, boolean cs) {
        matchRules.add(new MatchRule(type, pattern, cs));
    }

    private static class MatchRule {
        private final RuleType ruleType;
        private final String pattern;
        private final boolean cs;

        private MatchRule(RuleType ruleType, String pattern, boolean cs) {
            this.ruleType = ruleType;
            this.cs = cs;
            this.pattern = pattern;
        }

        private MatchRuleResult matches(String input, ExtractFrom extractFrom) {
            boolean match = extractFrom.match(input, pattern, cs);
            if (match) {
                switch (ruleType) {
                    case ALLOW:
                        return MatchRuleResult.ALLOWED;
                    case DENY:
                        return MatchRuleResult.DENIED;
                }
            }

            return MatchRuleResult.NO_MATCH;
        }
    }

    private enum MatchRuleResult {
        ALLOWED,
        DENIED,
        NO_MATCH
    }

    private enum RuleType {
        ALLOW,
        DENY
    }

    /**
     * Each constant reads the value from one part of the request; the default match uses regular
     * expressions with optional case folding, which IP and COUNTRY override.
     */
    private enum ExtractFrom {
        ATTRIBUTES() {
            @Override
            protected String getValue(String key, Request request, RequestParameters requestParameters) {
                return convertToString(request.getAttribute(key));
            }
        },
        HEADERS() {
            @Override
            protected String getValue(String key, Request request, RequestParameters requestParameters) {
                return request.getHeaderField(key);
            }
        },
        IP() {
            @Override
            protected String getValue(String key, Request request, RequestParameters requestParameters) {
                // Ignores the key and uses the client socket's address in textual form.
                return request.getClient()
                        .getInetAddress()
                        .getHostAddress();
            }

            @Override
            protected boolean match(String input, String pattern, boolean cs) {
                try {
                    // cs is not used here; any exception from the address comparison counts as no
                    // match.
                    return MuseProxyServerUtils.matchAddress(input, pattern, false);
                } catch (Exception e) {
                    return false;
                }
            }
        },
        COUNTRY() {
            @Override
            protected String getValue(String key, Request request, RequestParameters requestParameters) {
                // Reads the same client address as IP; the comparison is left to matchCountry, and
                // cs is ignored.
                return request.getClient()
                        .getInetAddress()
                        .getHostAddress();
            }

            @Override
            protected boolean match(String input, String pattern, boolean cs) {
                return MuseProxyServerUtils.matchCountry(input, pattern);
            }
        },
        PARAMETERS() {
            @Override
            protected String getValue(String key, Request request, RequestParameters requestParameters) {
                return convertToString(requestParameters.getParameterFirstValue(key));
            }
        };

        protected abstract String getValue(String key, Request request, RequestParameters requestParameters);

        protected boolean match(String input, String pattern, boolean cs) {
            // Case-insensitive mode lowercases both input and pattern with the root locale, so the
            // pattern ABC matches abc.
            return cs ? RegExpUtil.match(input, pattern) : RegExpUtil.match(input.toLowerCase(Locale.ROOT), pattern.toLowerCase(Locale.ROOT));
        }

        /**
         * Strings pass through unchanged, null stays null and other objects use toString; a
         * missing attribute or parameter thus counts as missing.
         */
        protected static String convertToString(Object object) {
            String result = null;
            if (object instanceof String) {
                result = (String) object;
            } else if (Objects.nonNull(object)) {
                result = object.toString();
            }
            return result;
        }

        /**
         * Compares from with constant names ignoring case, so Headers gives HEADERS; ip selects
         * COUNTRY when the key is country and IP otherwise. An unknown value throws
         * IllegalStateException, which the XML parser lets propagate.
         */
        private static ExtractFrom fromString(String from, String key) {
            for (ExtractFrom currentParamType : ExtractFrom.values()) {
                if (currentParamType.name().equalsIgnoreCase(from)) {
                    if ("ip".equalsIgnoreCase(from)) {
                        if ("country".equalsIgnoreCase(key)) {
                            return ExtractFrom.valueOf("COUNTRY");
                        }
                        return ExtractFrom.valueOf("IP");
                    }
                    return currentParamType;
                }
            }
            throw new IllegalStateException("Unknown setting [" + from + "] for from attribute, must be one of: " + Arrays.toString(values()));
        }
    }
}
