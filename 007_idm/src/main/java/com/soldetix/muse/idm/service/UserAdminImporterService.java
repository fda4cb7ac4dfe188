/*
 * Seeds a default administrator account once during startup, after Spring has injected the
 * collaborators. The email, password, full name and affiliation come from the admin configuration,
 * and the account expiry comes from the user configuration. The "defaultAdminCreated" application
 * setting records that seeding has happened. Once it holds "true", no account is created on later
 * starts, even if the admin account was deleted. When an account with the configured email already
 * exists and the setting is empty, only the setting is written.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.UserAdminConfiguration;
import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;

import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserAdminImporterService {

    private static final Logger log = LogManager.getLogger(UserAdminImporterService.class);

    private final UserService userService;

    private final RoleService roleService;

    private final TokenService tokenService;

    private final ApplicationSettingsService applicationSettingsService;

    private final EncoderUtils encoderUtils;

    private final UserConfiguration userConfiguration;

    private final UserAdminConfiguration userAdminConfiguration;

    /**
     * Application setting key whose value "true" marks that the default administrator was created.
     */
    private static final String DEFAULT_ADMIN_CREATED = "defaultAdminCreated";

    /**
     * Runs once after construction, before the bean is used, so seeding happens during application
     * startup.
     */
    @PostConstruct
    public void addAdminUser() {
        String userAdminEmail = userAdminConfiguration.getEmail();
        // A missing or blank admin email skips seeding entirely and leaves the setting untouched.
        if (StringUtils.isBlank(userAdminEmail)) {
            log.warn("No administrator user will be imported because there is no email configured for [admin.email] configuration.");
            return;
        }
        // The email is trimmed so that the lookup and the new account use the same value.
        String trimmedUserAdminEmail = userAdminEmail.trim();
        User userFoundByEmail = userService.findByEmail(trimmedUserAdminEmail);
        // Creation needs both no account with this email and a setting other than "true". An empty
        // value or other text such as "false" lets it proceed. getSettingValue is read twice here,
        // so a null value would throw.
        if (Objects.isNull(userFoundByEmail) && (applicationSettingsService.getSettingValue(DEFAULT_ADMIN_CREATED).isEmpty()
                || !applicationSettingsService.getSettingValue(DEFAULT_ADMIN_CREATED).equals("true"))) {

            Set<Role> rolesAdmin = roleService.getUserAdminRoles();
            // The account gets the admin role set and the configured password, and encoderUtils is
            // passed to the constructor alongside them.
            User user = new User(encoderUtils, rolesAdmin, trimmedUserAdminEmail, userAdminConfiguration.getPassword(), userAdminConfiguration.getFullName(), userAdminConfiguration.getAffiliation(), userConfiguration.getUserAccountExpiry());
            // register runs before the token is built. The token is attached to the user before
            // the user is saved, and tokenService.save is not called.
            user.register();
            Token token = tokenService.getRegisteredToken(user);
            user.setToken(token);
            userService.save(user);
            // The setting is written only after the user is saved, so if saving throws, the next
            // start tries again.
            applicationSettingsService.addSettingValue(DEFAULT_ADMIN_CREATED, "true");
            log.info("The administrator user with [{}] email was successfully saved in database.", trimmedUserAdminEmail);
        } else if(userFoundByEmail!=null && applicationSettingsService.getSettingValue(DEFAULT_ADMIN_CREATED).isEmpty()){
            applicationSettingsService.addSettingValue(DEFAULT_ADMIN_CREATED, "true");
        }
    }

    public UserAdminImporterService(UserService userService, RoleService roleService, TokenService tokenService, ApplicationSettingsService applicationSettingsService, EncoderUtils encoderUtils, UserConfiguration userConfiguration, UserAdminConfiguration userAdminConfiguration) {
        this.userService = userService;
        this.roleService = roleService;
        this.tokenService = tokenService;
        this.applicationSettingsService = applicationSettingsService;
        this.encoderUtils = encoderUtils;
        this.userConfiguration = userConfiguration;
        this.userAdminConfiguration = userAdminConfiguration;
    }
}
