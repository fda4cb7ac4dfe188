/*
 * Renames SAML attributes for one service provider using the table from
 * SAMLAttributesMappingRepository, looked up first by SP entity id and then by attribute name.
 */
package com.soldetix.muse.idm.security.saml.mapping;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.saml.saml2.attribute.Attribute;

public final class SAMLAttributesMappingServiceImpl implements SAMLAttributesMappingService {


    private final SAMLAttributesMappingRepository samlAttributesMappingRepository;

    @Override
    public List<Attribute> map(List<Attribute> attributes, String spEntityId) {


        // Null or empty input yields a new empty list; every other path returns the caller's own
        // list.
        if (CollectionUtils.isEmpty(attributes)) {

            return Collections.emptyList();
        }

        if (StringUtils.isBlank(spEntityId)) {

            return attributes;
        }

        // The repository is queried on every call that gets this far.
        Map<String, Map<String, String>> samlAttributeMappings = samlAttributesMappingRepository.getSAMLAttributesMappings();

        if (MapUtils.isEmpty(samlAttributeMappings)) {

            return attributes;
        }


        Map<String, String> configuredMappings = samlAttributeMappings.get(spEntityId);


        if (MapUtils.isEmpty(configuredMappings)) {

            return attributes;
        }

        // Renames in place on the given Attribute objects, so the caller's instances change too;
        // with {"sp1": {"mail": "email"}} and entity id "sp1", an attribute named "mail" becomes
        // "email".
        for (Attribute attribute : attributes) {

            String attributeName = attribute.getName();

            String newMappingName = configuredMappings.get(attributeName);

            // A missing or blank target name leaves the attribute unchanged.
            if (StringUtils.isNotBlank(newMappingName)) {

                attribute.setName(newMappingName);
            }

        }

        return attributes;
    }


    public SAMLAttributesMappingServiceImpl(SAMLAttributesMappingRepository samlAttributesMappingRepository) {
        this.samlAttributesMappingRepository = samlAttributesMappingRepository;
    }
}
