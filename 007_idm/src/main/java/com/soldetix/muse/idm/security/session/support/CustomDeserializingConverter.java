/*
 * Turns stored bytes back into objects. It first tries to read them as a JSON map of names to SAML
 * Assertion objects, using the mapper shared with CustomSerializingConverter. If that parse fails
 * or yields null, it falls back to the inherited Java deserialization.
 */
package com.soldetix.muse.idm.security.session.support;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.security.saml.saml2.authentication.Assertion;

final class CustomDeserializingConverter extends DeserializingConverter {

    private static final Logger log = LogManager.getLogger(CustomDeserializingConverter.class);

    /**
     * Bytes written as JSON by CustomSerializingConverter parse on the first path. Java-serialized
     * bytes fail the JSON parse and reach super.convert.
     */
    @Override
    public Object convert(final byte[] source) {
        Optional<Map<String, Assertion>> assertions = deserializeFromJson(source);
        if (assertions.isPresent()) {
            return assertions.get();
        }
        return super.convert(source);
    }

    private Optional<Map<String, Assertion>> deserializeFromJson(final byte[] source) {
        try {
            // The anonymous subclass keeps the generic type, so Jackson builds Assertion values
            // rather than plain nested maps.
            final TypeReference<Map<String, Assertion>> typeRef = new TypeReference<>() {
            };
            final Map<String, Assertion> assertions = CustomSerializingConverter.OBJECT_MAPPER.readValue(source, typeRef);
            // A JSON literal null yields an empty Optional, which also sends the caller to the
            // fallback.
            return Optional.ofNullable(assertions);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Can't be deserialized from {} JSON.", new String(source), e);
            }
            return Optional.empty();
        }
    }
}
