/*
 * Checks a registration form in sequence: the full name pattern, trimming of the email and new
 * password, email confirmation and domain, the password policy, a duplicate-email lookup, and
 * whether the password matches the email. The trimming mutates the form itself, so the later
 * steps, and any code that uses the form afterwards, see the trimmed values.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.RegisterUserDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * A validator implementation
 * used on the user registration operation
 *
 */
@Component
@RequiredArgsConstructor
public class UserRegisterValidator implements Validator {
    private final UserService userService;
    private final RegistrationConfiguration registrationConfiguration;

    @Override
    public boolean supports(Class<?> clazz) {
        return RegisterUserDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        RegisterUserDto registerUserDto = (RegisterUserDto) target;

        // Does nothing when no full name pattern is configured.
        UserFullNameValidator.validateFullName(registerUserDto.getFullName(), registrationConfiguration.getFullNamePattern(), errors);

        // Trims before the comparisons below, so surrounding spaces in the email never reach the
        // domain check or the duplicate lookup.
        if (Objects.nonNull(registerUserDto.getEmail())) {
            registerUserDto.setEmail(registerUserDto.getEmail().trim());
        }

        if (Objects.nonNull(registerUserDto.getNewPassword())) {
            registerUserDto.setNewPassword(registerUserDto.getNewPassword().trim());
        }

        if (Objects.nonNull(registerUserDto.getEmail())) {
            // The trimmed email must equal confirmEmail exactly, so any difference in spacing or
            // case causes a rejection.
            if (!Objects.equals(registerUserDto.getEmail(), registerUserDto.getConfirmEmail())) {
                errors.rejectValue("confirmEmail", "userDto.confirm_email_not_match");
            }

            // The domain check runs only for a non-null email.
            EmailDomainValidator.validateEmail(errors, registerUserDto.getEmail(), registrationConfiguration);
        }

        PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, registerUserDto);

        // An existing user with this email is reported on the email field alongside any other
        // errors. Validation continues either way.
        User databaseUser = userService.findByEmail(registerUserDto.getEmail());

        if (Objects.nonNull(databaseUser)) {
            errors.rejectValue("email", "userDto.email_already_registered");
        }

        PasswordCheckerValidator.validatePasswordMatchesEmail(errors, registerUserDto.getEmail(), registerUserDto.getNewPassword());
    }
}
