/*
 * Loads the attribute mapping table from a JSON file on the classpath, saml_attribute_mapping.json
 * by default. The file is parsed as an object whose values are objects of strings.
 */
package com.soldetix.muse.idm.security.saml.mapping;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

public class SAMLAttributesMappingFileRepository implements SAMLAttributesMappingRepository {
    private static final Logger log = LogManager.getLogger(SAMLAttributesMappingFileRepository.class);
    private static final String DEFAULT_SAML_ATTRIBUTE_MAPPING_CONFIGURATION_FILE_NAME = "saml_attribute_mapping.json";

    private final String configurationFileName;

    public SAMLAttributesMappingFileRepository() {

        this(DEFAULT_SAML_ATTRIBUTE_MAPPING_CONFIGURATION_FILE_NAME);

    }

    public SAMLAttributesMappingFileRepository(String configurationFileName) {

        // A null, empty or whitespace-only name fails here with IllegalArgumentException, before
        // any read.
        Assert.hasText(configurationFileName, "The configuration file must not be blank.");

        this.configurationFileName = configurationFileName;
    }

    @Override
    public Map<String, Map<String, String>> getSAMLAttributesMappings() {

        // The file is opened and parsed again on every call; nothing is cached between calls.
        ClassPathResource classPathResource = new ClassPathResource(configurationFileName);

        try (InputStream inputStream = new BufferedInputStream(classPathResource.getInputStream())) {
            // Example: the JSON {"sp1": {"mail": "email"}} gives the outer key "sp1", whose inner
            // map renames "mail" to "email".
            return new ObjectMapper().readValue(inputStream, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (IOException e) {

            // A missing or unreadable file, or JSON of another shape, ends up here, and the method
            // then returns an empty map.
            log.error("Failed to load the SAML attributes mapping {} configuration file.", configurationFileName, e);
        }

        return Collections.emptyMap();
    }


    public String getConfigurationFileName() {
        return configurationFileName;
    }
}
