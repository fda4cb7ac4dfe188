/*
 * Checks attribute values against their descriptors, and checks the descriptor configuration
 * itself. isValid picks a rule by the descriptor's data type. For most types a configured pattern
 * replaces the default check, which otherwise goes to the number, email, date, URL or JSON
 * helpers. checkIntegrity walks every descriptor of a UserAttributesDescriptor and throws on the
 * first bad one, so later descriptors are left unchecked.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.descriptor.AttributeDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptor;
import com.soldetix.muse.idm.utils.DateUtils;
import com.soldetix.muse.idm.utils.EmailUtils;
import com.soldetix.muse.idm.utils.JSONUtils;
import com.soldetix.muse.idm.utils.URLUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.util.CollectionUtils;

public final class AttributeDescriptorValidator {

    public static final boolean isInvalid(String value, AttributeDescriptor attributeDescriptor) {
        return !isValid(value, attributeDescriptor);
    }

    public static final boolean isValid(String value, AttributeDescriptor attributeDescriptor) {
        String pattern = attributeDescriptor.getPattern();
        boolean isPatternConfigured = StringUtils.isNotBlank(pattern);
        switch (attributeDescriptor.getDataType()) {
            case TEXT:
            case TEXT_AREA:
                // String.matches needs the whole value to match, so the pattern "[a-z]+" rejects
                // "ab1". With no pattern, any text passes.
                return isPatternConfigured ? value.matches(pattern) : Boolean.TRUE;

            case NUMBER:
                // Without a pattern only plain digits pass: "42" is valid, but "-5", "4.2" and ""
                // are not.
                return isPatternConfigured ? value.matches(pattern) : NumberUtils.isDigits(value);

            case EMAIL:
                return isPatternConfigured ? value.matches(pattern) : EmailUtils.isSyntacticallyValid(value);

            case DATE:
                // For DATE and DATE_TIME the pattern is handed to DateUtils as a date format, not
                // used as a regex.
                return isPatternConfigured ? DateUtils.canParseDate(value, pattern) : DateUtils.canParseIsoDate(value);

            case DATE_TIME:
                return isPatternConfigured ? DateUtils.canParseDate(value, pattern) : DateUtils.canParseIsoDateTime(value);

            case URL:
                return isPatternConfigured ? value.matches(pattern) : URLUtils.isURLValid(value);

            case SELECT:
                // Any pattern is ignored here. The value must be one of the keys of the values
                // map, and a null map makes every value invalid.
                return Objects.nonNull(attributeDescriptor.getValues()) && attributeDescriptor.getValues().containsKey(value);

            case JSON:
                return isPatternConfigured ? value.matches(pattern) : JSONUtils.isJSONValid(value);

            default:
                // A data type with no case of its own is always invalid.
                return false;
        }
    }

    public static void checkIntegrity(UserAttributesDescriptor userAttributesDescriptor) {
        // A missing container or an empty descriptor set is accepted without any checks.
        if (Objects.isNull(userAttributesDescriptor)) {
            return;
        }
        Set<AttributeDescriptor> descriptors = userAttributesDescriptor.getDescriptors();
        if (CollectionUtils.isEmpty(descriptors)) {
            return;
        }
        for (AttributeDescriptor attributeDescriptor : descriptors) {
            checkIntegrity(attributeDescriptor);
        }
    }

    static void checkIntegrity(AttributeDescriptor attributeDescriptor) {
        if (Objects.isNull(attributeDescriptor)) {
            // Unlike a missing container, a null descriptor inside the set counts as a
            // configuration error.
            throw new NullPointerException("Null attribute descriptors are not allowed.");
        }
        String attributeDescriptorName = attributeDescriptor.getName();
        if (StringUtils.isBlank(attributeDescriptorName)) {
            throw new IllegalStateException("The name is a required configuration and must be non empty.");
        }
        if (attributeDescriptor.isSelectBox()) {
            checkSelectBoxIntegrity(attributeDescriptor);
        }
    }

    static void checkSelectBoxIntegrity(AttributeDescriptor attributeDescriptor) {
        Map<String, String> attributeDescriptorValues = attributeDescriptor.getValues();
        if (CollectionUtils.isEmpty(attributeDescriptorValues)) {
            throw new IllegalStateException("Values configuration must be non empty when SELECT data type is used.");
        }
        String attributeDescriptorDefaultValue = attributeDescriptor.getDefaultValue();
        // A blank default is allowed. A non-blank one must be a key of the values map, the same
        // rule isValid applies to SELECT values.
        if (StringUtils.isNotBlank(attributeDescriptorDefaultValue) && !attributeDescriptorValues.containsKey(attributeDescriptorDefaultValue)) {
            throw new IllegalStateException("The default value must exists defined in attribute descriptor values map.");
        }
    }

    private AttributeDescriptorValidator() {
        throw new IllegalStateException();
    }
}
