/*
 * Converts objects into bytes. Any Map holding at least one SAML Assertion value is written as
 * UTF-8 JSON, and every other object goes through inherited Java serialization. The mapper here is
 * also used by CustomDeserializingConverter to read those bytes back.
 */
package com.soldetix.muse.idm.security.session.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.security.saml.saml2.authentication.Assertion;

final class CustomSerializingConverter extends SerializingConverter {

    private static final Logger log = LogManager.getLogger(CustomSerializingConverter.class);

    /**
     * Shared with the deserializer so that writing and reading use the same registered modules.
     */
    static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static final byte[] EMPTY_BYTE_ARRAY;

    static {
        // Registers every Jackson module found on the classpath.
        OBJECT_MAPPER.findAndRegisterModules();
        EMPTY_BYTE_ARRAY = new byte[0];
    }

    @Override
    public byte[] convert(final Object source) {
        if (isAssertionInstance(source)) {
            return convertAssertionToJson(source);
        }
        return super.convert(source);
    }

    private boolean isAssertionInstance(final Object source) {
        if (source instanceof Map) {
            // One Assertion value is enough for the whole map, other values included, to be
            // written as JSON. An empty map or any non-map value returns false.
            return ((Map<?, ?>) source).values().stream().anyMatch(Assertion.class::isInstance);
        }
        return false;
    }

    private static byte[] convertAssertionToJson(final Object source) {
        try {
            final String json = OBJECT_MAPPER.writeValueAsString(source);
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            log.error("Failed to convert {} assertion to JSON.", source, e);
            // On failure the caller gets zero bytes instead of an exception.
            return EMPTY_BYTE_ARRAY;
        }
    }

}
