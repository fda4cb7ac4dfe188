package com.soldetix.muse.idm.validators;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;

/**
 * Utility class for validating the user's full name.
 *
 */
public class UserFullNameValidator {

    /**
     * Validates the full name.
     *
     * @param fullName        the full name to validate
     * @param fullNamePattern pattern to validate "fullName" against
     * @param errors          the errors object
     */
    public static void validateFullName(String fullName, String fullNamePattern, Errors errors) {
        // A blank pattern disables the check entirely. Otherwise a blank name is rejected, and
        // String.matches requires the whole name to match the pattern.
        if (StringUtils.isBlank(fullNamePattern)) {
            return;
        }
        if (StringUtils.isBlank(fullName) || !fullName.matches(fullNamePattern)) {
            errors.rejectValue("fullName", "userDto.invalid_fullname");
        }
    }

    private UserFullNameValidator() {
        throw new IllegalStateException();
    }
}
