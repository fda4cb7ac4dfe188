/*
 * Checks an admin's add-or-edit user form after binding and records failures on the shared Errors
 * as message codes. validate runs four checks in a fixed order on the same DTO: email
 * confirmation, password, email uniqueness against stored users, and role lookup. A null userId
 * marks a new user and a non-null one an edit. This changes both the password rules and the
 * uniqueness rule. The password step can also change the DTO itself by filling in a generated
 * password.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.AdminUserAddDto;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.RoleService;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.utils.RandomUtils;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class AdminUserAddDtoValidator implements Validator {

    private final UserService userService;
    private final RoleService roleService;
    private final RegistrationConfiguration registrationConfiguration;

    @Override
    public boolean supports(Class<?> clazz) {
        return AdminUserAddDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        AdminUserAddDto adminUserAddDto = (AdminUserAddDto) target;
        // Any error already recorded, for example from binding, stops every further check, so no
        // service lookups run for a form that has already failed.
        if (errors.hasErrors()) {
            return;
        }
        validateConfirmEmail(adminUserAddDto, errors);
        validatePassword(adminUserAddDto, errors);
        validateEmail(adminUserAddDto, errors);
        validateRoles(adminUserAddDto, errors);
    }

    void validateConfirmEmail(AdminUserAddDto adminUserAddDto, Errors errors) {
        if (Objects.nonNull(adminUserAddDto.getEmail()) && !Objects.equals(adminUserAddDto.getEmail(), adminUserAddDto.getConfirmEmail())) {
            errors.rejectValue("confirmEmail", "userDto.confirm_email_not_match");
        }
    }

    void validatePassword(AdminUserAddDto adminUserAddDto, Errors errors) {
        // Generating a password forces user notification and skips every password rule, including
        // the confirm-password match.
        if (adminUserAddDto.isGenerateNewPassword()) {
            adminUserAddDto.setNotifyUser(true);
            adminUserAddDto.setNewPassword(RandomUtils.generateRandomPassword());
        } else if (Objects.nonNull(adminUserAddDto.getUserId())) {
            //when updating, if new password is set -> apply the same validations
            if (StringUtils.isNotBlank(adminUserAddDto.getNewPassword())) {
                PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, adminUserAddDto);
            }
        } else {
            PasswordCheckerValidator.validatePassword(registrationConfiguration, errors, adminUserAddDto);
        }
    }

    void validateEmail(AdminUserAddDto adminUserAddDto, Errors errors) {
        // On an edit the user may keep their own address, so a stored user with this email is
        // rejected only when its id differs from userId. For a new user, any stored match is a
        // duplicate.
        User databaseUser = userService.findByEmail(adminUserAddDto.getEmail());
        if (Objects.isNull(adminUserAddDto.getUserId())) {
            if (Objects.nonNull(databaseUser)) {
                errors.rejectValue("email", "userDto.email_already_registered");
            }
        } else {
            if (Objects.nonNull(databaseUser) && !Objects.equals(databaseUser.getId(), adminUserAddDto.getUserId())) {
                errors.rejectValue("email", "userDto.email_already_registered");
            }
        }
    }

    void validateRoles(AdminUserAddDto adminUserAddDto, Errors errors) {
        Set<String> roleNames = adminUserAddDto.getRoles();
        if (CollectionUtils.isEmpty(roleNames)) {
            errors.rejectValue("roles", "user.select_one_role");
        } else {
            // Only an empty result is rejected, so a set where some names resolve and others do
            // not still passes.
            Set<Role> foundRoles = roleService.findAllByNames(roleNames);
            if (CollectionUtils.isEmpty(foundRoles)) {
                errors.rejectValue("roles", "user.invalid_role_selected");
            }
        }
    }

    public AdminUserAddDtoValidator(UserService userService,
                                    RoleService roleService,
                                    RegistrationConfiguration registrationConfiguration) {
        this.userService = userService;
        this.roleService = roleService;
        this.registrationConfiguration = registrationConfiguration;
    }
}
