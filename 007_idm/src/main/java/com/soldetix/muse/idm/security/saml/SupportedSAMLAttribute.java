/*
 * Holds the SAML attribute names the extractor emits. CUSTOM_ATTRIBUTE_PREFIX is only a prefix
 * that is joined to each custom attribute key.
 */
package com.soldetix.muse.idm.security.saml;

public enum SupportedSAMLAttribute {
    EMAIL("email"),
    AFFILIATION("affiliation"),
    FULL_NAME("fullName"),
    LAST_LOGIN("lastLogin"),
    STATUS("status"),
    USERNAME("userName"),
    ROLES("roles"),
    CUSTOM_ATTRIBUTE_PREFIX("customAttribute_");

    private final String name;

    SupportedSAMLAttribute(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the wire name rather than the constant name, so FULL_NAME prints as "fullName".
     */
    @Override
    public String toString() {
        return name;
    }
}
