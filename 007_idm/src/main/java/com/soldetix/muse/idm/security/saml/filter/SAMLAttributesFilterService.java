/*
 * Declares the attribute filtering contract and a shared regular-expression matching helper.
 */
package com.soldetix.muse.idm.security.saml.filter;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.security.saml.saml2.attribute.Attribute;

/**
 * Provides a filter method for a list of SAML attributes.
 *
 */
public interface SAMLAttributesFilterService {
    List<Attribute> filter(List<Attribute> samlAttributes, String serviceProviderEntityId);

    /**
     * Returns true if any pattern matches the whole attribute name, because matches() is used
     * rather than find(). For example, "email" does not match "emailAddress", while
     * "customAttribute_.*" matches "customAttribute_dept". An empty pattern list gives false.
     */
    static boolean matches(final List<Pattern> patterns, final String samlAttribute) {
        return patterns
                .stream()
                .anyMatch(pattern -> pattern.matcher(samlAttribute).matches());
    }
}
