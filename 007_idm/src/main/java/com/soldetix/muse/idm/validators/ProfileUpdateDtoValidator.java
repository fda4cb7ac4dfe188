/*
 * Checks a profile update form: the full name against the configured pattern, an optional password
 * change, and the custom attributes through the inherited attribute checks. A password change is
 * examined only when a new password is given. The current password must then match the signed-in
 * user's stored hash before the new one is compared with that user's password history.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.ProfileUpdateDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.PasswordHistoryService;
import com.soldetix.muse.idm.service.UserService;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * The validator for the profile update operation.
 *
 */
@Component
@RequiredArgsConstructor
public class ProfileUpdateDtoValidator extends UserAttributesValidator {

    private final RegistrationConfiguration registrationConfiguration;
    private final EncoderUtils encoderUtils;
    private final UserService userService;
    private final PasswordHistoryService passwordHistoryService;

    /**
     * Accepts only the exact ProfileUpdateDto class, narrowing the parent check that admits any
     * UserDto subtype.
     */
    @Override
    public boolean supports(Class<?> clazz) {
        return ProfileUpdateDto.class.equals(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Object target, Errors errors) {
        ProfileUpdateDto profileUpdateDto = (ProfileUpdateDto) target;

        UserFullNameValidator.validateFullName(profileUpdateDto.getFullName(), registrationConfiguration.getFullNamePattern(), errors);

        // A blank new password means no change was asked for, so the policy, current-password and
        // history checks are all skipped.
        if (StringUtils.isNotBlank(profileUpdateDto.getNewPassword())) {
            PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, profileUpdateDto);
            String email = SecurityUtils.getEmailOfAuthenticatedUser();
            User foundUserByEmail = userService.findByEmail(email);
            // The history check depends on this match. With a wrong current password only
            // currentPassword is rejected, though the policy check above has already run.
            if (encoderUtils.matches(profileUpdateDto.getCurrentPassword(), foundUserByEmail.getPassword())) {
                if (passwordHistoryService.isPasswordAlreadyUsed(profileUpdateDto.getNewPassword(), foundUserByEmail)) {
                    errors.rejectValue("newPassword", "password.already_used");
                }
            } else {
                errors.rejectValue("currentPassword", "user.invalid_old_password");
            }
        }

        // Runs on every call, whether or not a password change was requested.
        this.validateAttributes(profileUpdateDto.getAttributes(), errors);
    }
}
