package com.soldetix.muse.idm.security.saml.filter;

import java.util.Map;
import java.util.Set;

/**
 * Repository that encapsulates the logic of getting the SAML attributes filter
 * for the Service Provider entity ID (aka relying party).
 *
 */
public interface SAMLAttributesFilterRepository {
    /**
     * Keys are Service Provider entity IDs. Values are regular expressions naming the attributes
     * released to that Service Provider.
     */
    Map<String, Set<String>>  getSAMLAttributesFilters();
}
