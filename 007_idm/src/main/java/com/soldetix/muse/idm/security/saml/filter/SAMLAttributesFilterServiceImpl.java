package com.soldetix.muse.idm.security.saml.filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.saml.saml2.attribute.Attribute;

/**
 * Filters the SAML attributes for a given Service Provider entity ID using
 * the regular expression matcher.
 * The filters that we apply for the SAML attributes are retrieved from the
 * SAMLAttributesFilterRepository repository. These filters use regular expression
 * to support any possible filters combination for an entity ID.
 *
 */
public final class SAMLAttributesFilterServiceImpl implements SAMLAttributesFilterService {
    /**
     * Works as a whitelist. Only attributes whose name matches one of the configured patterns for
     * the entity ID are kept, and everything else is dropped.
     */
    private static final Logger log = LogManager.getLogger(SAMLAttributesFilterServiceImpl.class);
    private final SAMLAttributesFilterRepository samlAttributesFilterRepository;

    @Override
    public List<Attribute> filter(final List<Attribute> samlAttributes, final String serviceProviderEntityId) {
        // Validate the SAML attributes
        if(CollectionUtils.isEmpty(samlAttributes)) {
            return Collections.emptyList();
        }

        // Validate the entity ID
        if(StringUtils.isBlank(serviceProviderEntityId)) {
            return Collections.emptyList();
        }

        // Get a map of SAML attribute filters for all Service Provider entity IDs
        final Map<String, Set<String>> samlAttributeFilters = samlAttributesFilterRepository.getSAMLAttributesFilters();

        // No configuration at all means nothing is released, not everything.
        if(MapUtils.isEmpty(samlAttributeFilters)) {
            // Return an empty list if the SAML attributes filters map is empty
            return Collections.emptyList();
        }

        // Get SAML attributes filter for the given service provider entity ID
        final Set<String> configuredAttributes = samlAttributeFilters.get(serviceProviderEntityId);

        // The entity ID must equal a configuration key exactly. An unknown ID or an empty pattern
        // set releases nothing.
        if (CollectionUtils.isEmpty(configuredAttributes)) {
            // Return an empty list if there are not configured SAML attributes for a given service provider entity ID
            return Collections.emptyList();
        }

        // Patterns are compiled on every call. A single invalid pattern makes the whole set fail,
        // so that Service Provider gets no attributes at all, not just the bad pattern's.
        try {
            // Get the patterns of the filters set for each entity ID
            final List<Pattern> configuredAttributePatterns = configuredAttributes
                    .stream()
                    .map(Pattern::compile)
                    .collect(Collectors.toList());

            // Iterate through each SAML attribute and check if it's one of the whitelisted attributes.
            // Only the whitelisted attributes are returned as the list of filtered SAML attributes
            return samlAttributes
                    .stream()
                    .filter(attribute -> SAMLAttributesFilterService.matches(configuredAttributePatterns, attribute.getName()))
                    .collect(Collectors.toList());
        } catch (PatternSyntaxException exception) {
            log.warn("Failed to convert {} attributes list to a regular expression list.", configuredAttributes, exception);

            return Collections.emptyList();
        }
    }

    public SAMLAttributesFilterServiceImpl(final SAMLAttributesFilterRepository samlAttributesFilterRepository) {
        this.samlAttributesFilterRepository = samlAttributesFilterRepository;
    }
}
