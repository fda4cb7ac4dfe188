/*
 * Loads the per-service-provider attribute filter from a JSON file on the classpath. The JSON maps
 * each entity ID to a set of attribute-name patterns. The file is opened and parsed again on each
 * call, because nothing is cached. An IOException is logged and yields an empty map, which
 * SAMLAttributesFilterServiceImpl turns into an empty attribute list.
 */
package com.soldetix.muse.idm.security.saml.filter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

/**
 * SAML attributes filter file repository implementation.
 * Allows to get the SAML attributes filter for each Service Provider entity ID
 * based on a configuration file.
 *
 */
public class SAMLAttributesFilterFileRepository implements SAMLAttributesFilterRepository {
    private static final Logger log = LogManager.getLogger(SAMLAttributesFilterFileRepository.class);
    /**
     * The no-argument constructor uses this name, resolved relative to the classpath root.
     */
    private static final String DEFAULT_SAML_ATTRIBUTE_FILTER_CONFIGURATION_FILE_NAME = "saml_attribute_filter.json";
    private final String configurationFileName;

    @Override
    public Map<String, Set<String>>  getSAMLAttributesFilters() {
        try(final InputStream inputStream = new BufferedInputStream(new ClassPathResource(configurationFileName).getInputStream())) {
            // The expected shape is an object whose keys are entity IDs and whose values are
            // arrays of patterns. For example, {"sp1": ["email", "customAttribute_.*"]}.
            return new ObjectMapper().readValue(inputStream, new TypeReference<Map<String, Set<String>>>() {});
        } catch (final IOException exception) {
            log.error("Failed to load the SAML attributes filter {} configuration file.", configurationFileName, exception);
        }

        // Reached only after the catch block has logged a read failure.
        return Collections.emptyMap();
    }

    public SAMLAttributesFilterFileRepository() {
        this(DEFAULT_SAML_ATTRIBUTE_FILTER_CONFIGURATION_FILE_NAME);
    }

    public SAMLAttributesFilterFileRepository(final String configurationFileName) {
        // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only
        // name, so the field is never blank.
        Assert.hasText(configurationFileName, "The configuration file must not be blank.");

        this.configurationFileName = configurationFileName;
    }

    public String getConfigurationFileName() {
        return configurationFileName;
    }
}
