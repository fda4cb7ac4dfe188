/*
 * Contract for renaming SAML attributes according to the mapping configured for one service
 * provider entity id.
 */
package com.soldetix.muse.idm.security.saml.mapping;

import java.util.List;

import org.springframework.security.saml.saml2.attribute.Attribute;

public interface SAMLAttributesMappingService {


    List<Attribute> map(List<Attribute> attributes, String spEntityId);
}
