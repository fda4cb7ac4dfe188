/*
 * Reads a JSON file from the classpath and binds it to the given class, using the Jackson mapper
 * settings from JSONUtils.
 */
package com.soldetix.muse.idm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class FileUtils {
    public static <T> T loadJsonFile(String configurationJsonFile, Class<T> clazz) {
        Objects.requireNonNull(configurationJsonFile, "The configuration file can't be null.");
        Objects.requireNonNull(clazz, "The class can't be null.");

        Resource resource = new ClassPathResource(configurationJsonFile);
        // try-with-resources closes the stream on success and on failure. A missing resource or
        // malformed JSON raises IOException, which is rethrown as an unchecked
        // IllegalStateException that names the file.
        try (InputStream inputStream = resource.getInputStream()) {
            ObjectMapper jsonObjectMapper = JSONUtils.getJsonMapper();
            return jsonObjectMapper.readValue(inputStream, clazz);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load the {" + configurationJsonFile + "} configuration file.", e);
        }
    }

    private FileUtils() {
        throw new IllegalStateException();
    }
}
