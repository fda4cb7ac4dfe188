/*
 * Supplies renaming tables: entity id, then attribute name, then replacement name.
 */
package com.soldetix.muse.idm.security.saml.mapping;

import java.util.Map;

public interface SAMLAttributesMappingRepository {

    Map<String, Map<String, String>> getSAMLAttributesMappings();
}
