/*
 * Builds the SAML attributes to release to a service provider for the logged-in principal. The
 * public method reads the principal from SecurityUtils and hands it to the package-level overload.
 * That overload validates its inputs, builds a fixed set of attributes plus one per custom user
 * attribute, then passes them through the filter service and then the mapping service, both keyed
 * by the SP entity ID. Any exception in those steps is logged and becomes an empty list, so
 * callers get an empty list rather than an exception.
 */
package com.soldetix.muse.idm.security.saml;

import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.security.UserPrincipal;
import com.soldetix.muse.idm.security.saml.filter.SAMLAttributesFilterService;
import com.soldetix.muse.idm.security.saml.mapping.SAMLAttributesMappingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.saml.saml2.attribute.Attribute;

public class SAMLAttributesExtractorServiceImpl implements SAMLAttributesExtractorService {
    private static final Logger log = LogManager.getLogger(SAMLAttributesExtractorServiceImpl.class);
    private final SAMLAttributesFilterService samlAttributesFilterService;
    private final SAMLAttributesMappingService samlAttributesMappingService;

    /**
     * With no current principal the Optional is empty and the result is Collections.emptyList(),
     * which is immutable; callers must not add to it.
     */
    @Override
    public List<Attribute> getSAMLAttributes(final String serviceProviderEntityId) {
        // Get the authentication object from SecurityContext
        final Optional<UserPrincipal> authentication = SecurityUtils.getCurrentUserPrincipal();

        return authentication.map(auth -> getSAMLAttributes(auth, serviceProviderEntityId)).orElse(Collections.emptyList());
    }

    /**
     * Filtering runs before mapping, so filter patterns are matched against the internal names
     * built below, such as "email" or "customAttribute_dept", not against the mapped names.
     */
    final List<Attribute> getSAMLAttributes(final UserPrincipal userPrincipal, final String serviceProviderEntityId) {
        // Validate the entity ID
        if(StringUtils.isBlank(serviceProviderEntityId)) {
            return Collections.emptyList();
        }

        // Validate the principal
        if (Objects.isNull(userPrincipal)) {
            return Collections.emptyList();
        }

        try {
            // Extract the SAML attributes
            final List<Attribute> samlAttributes = SAMLAttributesExtractorServiceImpl.constructSAMLAttributes(userPrincipal);

            // Filter the SAML attributes
            final List<Attribute> filteredSamlAttributes = samlAttributesFilterService.filter(samlAttributes, serviceProviderEntityId);

            // Map the SAML attributes
            return samlAttributesMappingService.map(filteredSamlAttributes, serviceProviderEntityId);
        } catch (final Exception exception) {
            // The principal cannot be null here, because the null check above has already returned
            // early.
            log.error("Failed to extract SAML attributes for {} user.", userPrincipal.getUsername(), exception);

            // Return an empty list if the SAML attributes could not be extracted
            return Collections.emptyList();
        }
    }

    /**
     * The result always starts with seven fixed attributes in a fixed order (email, affiliation,
     * full name, last login, status, user name, roles). One more attribute follows for each custom
     * attribute. Each attribute is named by SupportedSAMLAttribute, and each value comes from the
     * matching principal getter. The method is static and package-visible, so it depends only on
     * its argument.
     */
    static List<Attribute> constructSAMLAttributes(final UserPrincipal userPrincipal) {
        // Create the list of SAML attributes
        final List<Attribute> samlAttributes = new ArrayList<>();

        final Attribute emailAttribute = new Attribute().setName(SupportedSAMLAttribute.EMAIL.getName()).addValues(userPrincipal.getEmail());
        samlAttributes.add(emailAttribute);

        final Attribute affiliationAttribute = new Attribute().setName(SupportedSAMLAttribute.AFFILIATION.getName()).addValues(userPrincipal.getAffiliation());
        samlAttributes.add(affiliationAttribute);

        final Attribute fullNameAttribute = new Attribute().setName(SupportedSAMLAttribute.FULL_NAME.getName()).addValues(userPrincipal.getFullname());
        samlAttributes.add(fullNameAttribute);

        final Attribute lastLoginAttribute = new Attribute().setName(SupportedSAMLAttribute.LAST_LOGIN.getName()).addValues(userPrincipal.getLastLogin());
        samlAttributes.add(lastLoginAttribute);

        final Attribute statusAttribute = new Attribute().setName(SupportedSAMLAttribute.STATUS.getName()).addValues(userPrincipal.getStatus());
        samlAttributes.add(statusAttribute);

        final Attribute userNameAttribute = new Attribute().setName(SupportedSAMLAttribute.USERNAME.getName()).addValues(userPrincipal.getUsername());
        samlAttributes.add(userNameAttribute);

        // Construct the user's roles SAML attribute
        final List<String> roles = userPrincipal.getAuthorities()
                .stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toList());
        // Roles form one multi-valued attribute with one value per granted authority string, in
        // the order getAuthorities() streams them.
        final Attribute rolesAttribute = new Attribute().setName(SupportedSAMLAttribute.ROLES.getName()).addValues(roles);
        samlAttributes.add(rolesAttribute);

        final Map<String, com.soldetix.muse.idm.entity.Attribute> userCustomAttributes = userPrincipal.getUserAttributes();

        // Add the custom user attributes in the SAML attributes list
        if(MapUtils.isNotEmpty(userCustomAttributes)) {
            // Each key of the converted map is prefixed to form the attribute name. For example,
            // key "dept" with value "Sales" becomes the attribute "customAttribute_dept" with the
            // value "Sales".
            final Map<String, String> userAttributes = AttributeMapper.toMap(userCustomAttributes);
            final List<Attribute> userSAMLCustomAttributes = userAttributes.entrySet()
                    .stream()
                    .map(attribute -> new Attribute()
                            .setName(SupportedSAMLAttribute.CUSTOM_ATTRIBUTE_PREFIX.getName() + attribute.getKey())
                            .addValues(attribute.getValue()))
                    .collect(Collectors.toList());

            samlAttributes.addAll(userSAMLCustomAttributes);
        }

        return samlAttributes;
    }

    /**
     * Both collaborators are stored once and used on every call of the overload above.
     */
    public SAMLAttributesExtractorServiceImpl(final SAMLAttributesFilterService samlAttributesFilterService,
                                              final SAMLAttributesMappingService samlAttributesMappingService) {
        this.samlAttributesFilterService = samlAttributesFilterService;
        this.samlAttributesMappingService = samlAttributesMappingService;
    }
}
