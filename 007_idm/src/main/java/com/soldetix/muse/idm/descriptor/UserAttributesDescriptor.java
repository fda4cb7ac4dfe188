/*
 * Holds the set of attribute descriptors, which the file repository fills from JSON, and offers a
 * view of them keyed by name; Lombok's @Data supplies the accessors.
 */
package com.soldetix.muse.idm.descriptor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>UserAttributesDescriptor class.</p>
 *
 */
@Data
public class UserAttributesDescriptor {

    /** Constant <code>MODEL_ATTRIBUTE_NAME="userAttributesDescriptor"</code> */
    public static final String MODEL_ATTRIBUTE_NAME = "userAttributesDescriptor";

    private LinkedHashSet<AttributeDescriptor> descriptors;

    public Map<String, AttributeDescriptor> getDescriptorsMap() {
        if (CollectionUtils.isNotEmpty(this.descriptors)) {
            // Builds a new map on each call; if two descriptors share a name, Collectors.toMap
            // throws IllegalStateException.
            return this.descriptors.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(AttributeDescriptor::getName, Function.identity()));
        }
        // A null or empty set gives an immutable empty map.
        return Collections.emptyMap();
    }

}
