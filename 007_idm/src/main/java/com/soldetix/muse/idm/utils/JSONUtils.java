/*
 * Builds Jackson ObjectMappers with java.time support and uses them to check JSON text and bind it
 * to classes; FileUtils uses the same mapper factory. Each call to getJsonMapper creates and
 * configures a new mapper, so no mapper state is shared between calls.
 */
package com.soldetix.muse.idm.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JSONUtils {
    private final static Logger log = LogManager.getLogger(JSONUtils.class);

    public static boolean isJSONValid(String value) {
        boolean isValid = false;
        try {
            // Malformed text raises a JsonProcessingException, which is a subtype of IOException,
            // so it lands in the catch and gives false.
            getJsonMapper().readTree(value);
            isValid = true;
        } catch (final IOException ignored) {
            log.error("Failed to parse [{}] JSON string.", value, ignored);
        }
        return isValid;
    }

    public static <T> T convert(String jsonContent, Class<T> clazz) {
        Objects.requireNonNull(jsonContent, "The JSON content can't be null.");
        Objects.requireNonNull(clazz, "The class can't be null.");
        try {
            ObjectMapper objectMapper = getJsonMapper();
            return objectMapper.readValue(jsonContent, clazz);
        } catch (JsonProcessingException e) {
            log.error("Failed to convert [{}] JSON to object.", jsonContent, e);
            return null;
        }
    }

    public static ObjectMapper getJsonMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // JavaTimeModule is registered explicitly so that java.time types work even if module
        // discovery does not find it.
        objectMapper.findAndRegisterModules();
        objectMapper.registerModule(new JavaTimeModule());
        return objectMapper;
    }

    private JSONUtils() {
        throw new IllegalStateException();
    }
}
