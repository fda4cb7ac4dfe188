package com.soldetix.muse.idm.security.saml;

import java.util.List;

import org.springframework.security.saml.saml2.attribute.Attribute;

/**
 * Provides a method to get SAML attributes.
 * It delegates to SAMLAttributesFilterService to filter the SAML attributes,
 * then SAMLAttributesMappingService to map the attributes to user attributes
 * specified in mapping configuration file.
 *
 */
public interface SAMLAttributesExtractorService {
    /**
     * Extracts the SAML attributes for a given Service Provider entityID
     * whose principal user is logged.
     * @param serviceProviderEntityId the Service Provider entity ID
     * @return A list with SAML attributes for a given user and Service Provider entity ID.
     * An empty list is returned if the entityID is invalid or there's no user logged.
     */
    List<Attribute> getSAMLAttributes(String serviceProviderEntityId);
}
