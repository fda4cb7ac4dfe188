/*
 * Validates a user's custom attributes against the descriptor set from
 * UserAttributesDescriptorService. With no descriptors, any non-empty attribute map is rejected.
 * Otherwise each submitted name is matched to its descriptor and checked for admin-only access,
 * required value and format. Subclasses such as the profile update validator call
 * validateAttributes directly. Every rejection is filed under the attributes['name'] path.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.descriptor.AttributeDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptorService;
import com.soldetix.muse.idm.dto.UserDto;
import com.soldetix.muse.idm.security.SecurityUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Custom attributes validator implementation.
 *
 */
@Component
public class UserAttributesValidator implements Validator {

    /**
     * Supplied through the setter below rather than a constructor, so subclasses can keep their
     * own constructors for their own fields.
     */
    private UserAttributesDescriptorService userAttributesDescriptorService;

    @Override
    public boolean supports(Class<?> clazz) {
        // Uses isAssignableFrom, so any UserDto subtype is accepted, unlike the exact-class checks
        // in the other validators.
        return UserDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        UserDto userDto = (UserDto) target;
        validateAttributes(userDto.getAttributes(), errors);
    }

    /**
     * Validates the given user attributes.
     *
     * @param userAttributes the given custom attributes map
     * @param errors         the errors object
     */
    void validateAttributes(Map<String, String> userAttributes, Errors errors) {
        UserAttributesDescriptor userAttributesDescriptor = userAttributesDescriptorService.getUserAttributesDescriptor();

        // A null descriptor holder and an empty descriptor list are handled alike: no attributes
        // are allowed.
        if (Objects.isNull(userAttributesDescriptor) || CollectionUtils.isEmpty(userAttributesDescriptor.getDescriptors())) {
            if (MapUtils.isNotEmpty(userAttributes)) {
                // Files the error under attributes['attributesNotAllowed'] rather than under a
                // real attribute name.
                rejectValue(errors, "attributesNotAllowed", "custom_fields.not_allowed");
            }
        } else {
            validateAllAttributes(userAttributes, userAttributesDescriptor, errors);
        }
    }

    void validateAllAttributes(Map<String, String> userAttributes, UserAttributesDescriptor userAttributesDescriptor, Errors errors) {
        // An empty or null map returns before any descriptor is read, so required attributes are
        // not enforced when none are sent. Descriptors absent from the map are never visited,
        // because the loop below walks the map's keys.
        if (MapUtils.isEmpty(userAttributes)) {
            return;
        }

        Map<String, AttributeDescriptor> attributeDescriptors = userAttributesDescriptor.getDescriptorsMap();

        if (MapUtils.isEmpty(attributeDescriptors)) {
            return;
        }

        //more attributes than descriptors means some descriptors were removed
        boolean customAttributesWereRemoved = userAttributes.size() > attributeDescriptors.size();
        //same number of attributes and descriptors, but with different names
        boolean customAttributesAttributesWereReplaced = wereCustomAttributesReplaced(userAttributes, attributeDescriptors);

        // Unknown names are rejected only when the map has fewer entries than there are
        // descriptors. For example, {x} against descriptors {a, b} rejects x, but {a, x} against
        // {a, b} counts as a replacement and x is skipped.
        for (String attributeName : userAttributes.keySet()) {
            AttributeDescriptor attributeDescriptor = attributeDescriptors.get(attributeName);
            if (Objects.nonNull(attributeDescriptor)) {
                validateCurrentAttributeDescriptor(userAttributes, attributeDescriptor, errors);
            } else {
                if (customAttributesWereRemoved || customAttributesAttributesWereReplaced) {
                    continue;
                }

                rejectValue(errors, attributeName, "custom_field.unknown_name");
            }
        }
    }

    /**
     * Returns true only when both sides have the same count but different key sets. For example,
     * {a, b} against {a, c} gives true, {a, b} against {b, a} gives false, and {a} against {a, b}
     * gives false.
     */
    boolean wereCustomAttributesReplaced(Map<String, String> userAttributes, Map<String, AttributeDescriptor> attributeDescriptors) {
        boolean sameSize = userAttributes.size() == attributeDescriptors.size();
        boolean hasTheSameKeys = CollectionUtils.isEqualCollection(userAttributes.keySet(), attributeDescriptors.keySet());

        return sameSize && !hasTheSameKeys;
    }

    /**
     * Adds at most one error per attribute: the admin-only rejection returns early, and the format
     * check needs a non-blank value, which the required check has already ruled out.
     */
    void validateCurrentAttributeDescriptor(Map<String, String> userAttributes, AttributeDescriptor attributeDescriptor, Errors errors) {
        // An admin-only attribute is refused both to anonymous callers and to callers
        // authenticated only with the user role.
        if (attributeDescriptor.isAdminOnly() && (SecurityUtils.isCurrentUserAuthenticatedOnlyAsUser() || !SecurityUtils.isAuthenticated())) {
            rejectValue(errors, attributeDescriptor.getName(), "custom_field.admin_only");
            return;
        }

        String attributeValue = userAttributes.get(attributeDescriptor.getName());
        //select boxes get their own error code when a required value is missing
        if (attributeDescriptor.isRequired() && StringUtils.isBlank(attributeValue)) {
            if (attributeDescriptor.isSelectBox()) {
                rejectValue(errors, attributeDescriptor.getName(), "custom_field.select.nothing_selected");
            } else {
                rejectValue(errors, attributeDescriptor.getName(), "custom_field.empty_values");
            }
        }

        // The format is checked only for non-blank values, and its error code comes from the
        // descriptor itself.
        if (StringUtils.isNotBlank(attributeValue) && AttributeDescriptorValidator.isInvalid(attributeValue, attributeDescriptor)) {
            rejectValue(errors, attributeDescriptor.getName(), attributeDescriptor.getErrorCode());
        }
    }

    /**
     * Sets the custom attributes descriptor service used in the verification.
     *
     * @param userAttributesDescriptorService the given custom attributes descriptor service
     */
    @Autowired
    public void setUserAttributesDescriptorService(UserAttributesDescriptorService userAttributesDescriptorService) {
        this.userAttributesDescriptorService = userAttributesDescriptorService;
    }

    /**
     * Adds the error through the attributes['name'] path form rather than on the top-level field.
     * For example, an attribute named dept is filed under attributes['dept'].
     */
    static void rejectValue(Errors errors, String attributeName, String errorCode) {
        String attributesFieldName = getAttributesFieldName(attributeName);
        errors.rejectValue(attributesFieldName, errorCode);
    }

    static String getAttributesFieldName(String attributeName) {
        return String.format("attributes['%s']", attributeName);
    }
}
