/*
 * Checks the form used to replace an expired password. It stops at once if errors already hold
 * rejections, then applies the configured password policy. It then looks up the signed-in user by
 * the email in the security context, not by anything in the form, and rejects a new password found
 * in that user's history.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.ResetExpiredPasswordDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.PasswordHistoryService;
import com.soldetix.muse.idm.service.UserService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The ResetExpiredPasswordDto validator implementation.
 */
@Component
@RequiredArgsConstructor
public class ResetExpiredPasswordFormValidator implements Validator {

    private final UserService userService;
    private final PasswordHistoryService passwordHistoryService;
    private final RegistrationConfiguration registrationConfiguration;

    @Override
    public boolean supports(Class<?> clazz) {
        return ResetExpiredPasswordDto.class.equals(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Object target, Errors errors) {
        ResetExpiredPasswordDto resetPasswordDto = (ResetExpiredPasswordDto) target;

        // Any earlier rejection, such as a binding failure, skips every check below.
        if (errors.hasErrors()) {
            return;
        }

        PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, resetPasswordDto);

        String emailOfAuthenticatedUser = SecurityUtils.getEmailOfAuthenticatedUser();
        User user = userService.findByEmail(emailOfAuthenticatedUser);
        // With no user for the authenticated email, the rejection lands on the email field and the
        // history check is skipped.
        if (Objects.isNull(user)) {
            errors.rejectValue("email", "email.not_found");
        } else {
            if (passwordHistoryService.isPasswordAlreadyUsed(resetPasswordDto.getNewPassword(), user)) {
                errors.rejectValue("newPassword", "password.already_used");
            }
        }
    }
}
