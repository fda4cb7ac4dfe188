/*
 * Checks a password reset request that carries an email and a reset token. It returns early when
 * errors already hold rejections, applies the configured password policy, and then finds the user
 * by the email and token pair. A new password already in that user's history is rejected.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.ResetPasswordDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.UserNotFoundException;
import com.soldetix.muse.idm.service.PasswordHistoryService;
import com.soldetix.muse.idm.service.UserService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The ResetPasswordDto validator implementation.
 */
@Log4j2
@Component
@RequiredArgsConstructor
public class ResetPasswordFormValidator implements Validator {

    private final UserService userService;
    private final PasswordHistoryService passwordHistoryService;
    private final RegistrationConfiguration registrationConfiguration;

    @Override
    public boolean supports(Class<?> clazz) {
        return ResetPasswordDto.class.equals(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Object target, Errors errors) {
        ResetPasswordDto resetPasswordDto = (ResetPasswordDto) target;

        // Any earlier rejection, such as a binding failure, skips the policy check, the lookup and
        // the history check.
        if (errors.hasErrors()) {
            return;
        }

        PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, resetPasswordDto);

        String userEmail = resetPasswordDto.getUserEmail();
        try {
            // The user must match both the email and the token, so a valid email with a wrong
            // token is treated like an unknown email.
            User databaseUser = userService.findByEmailAndToken(userEmail, resetPasswordDto.getUserToken());
            // A null result and a thrown UserNotFoundException both end in the same userEmail
            // rejection.
            if (Objects.isNull(databaseUser)) {
                errors.rejectValue("userEmail", "email.not_found");
            } else {
                if (passwordHistoryService.isPasswordAlreadyUsed(resetPasswordDto.getNewPassword(), databaseUser)) {
                    errors.rejectValue("newPassword", "password.already_used");
                }
            }
        } catch (UserNotFoundException e) {
            // A thrown UserNotFoundException is logged and rejected on userEmail, like a null
            // result.
            log.error("Failed to validate the [{}] user email.", userEmail, e);
            errors.rejectValue("userEmail", "email.not_found");
        }
    }
}
