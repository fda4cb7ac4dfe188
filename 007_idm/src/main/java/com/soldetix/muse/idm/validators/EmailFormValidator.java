/*
 * Validates an EmailDto by requiring that a stored user owns the given address. Otherwise it adds
 * "email.not_found" to the "email" field.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.dto.EmailDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserService;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class EmailFormValidator implements Validator {

    private final UserService userService;

    @Override
    public boolean supports(Class<?> clazz) {
        return EmailDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        EmailDto emailDto = (EmailDto) target;
        // Earlier errors stop the check, so no lookup runs for a form that has already failed.
        if (errors.hasErrors()) {
            return;
        }
        User databaseUser = userService.findByEmail(emailDto.getEmail().trim());
        if (Objects.isNull(databaseUser)) {
            errors.rejectValue("email", "email.not_found");
        }
    }

    public EmailFormValidator(UserService userService) {
        this.userService = userService;
    }
}
