/*
 * Holds the contact-us email address and the flag for captcha on login, and checks after injection
 * that the address is syntactically valid.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.utils.EmailUtils;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IDMConfiguration implements ConfigurationValidator {

    @Value("${contact.us.email}")
    private String contactUsEmail;

    /**
     * Defaults to false both through the initializer and through the placeholder default; this
     * flag is not validated.
     */
    @Value("${captcha.login.enabled:false}")
    private boolean captchaLoginEnabled = false;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        Assert.isTrue(EmailUtils.isSyntacticallyValid(contactUsEmail), "Configured contact us email is syntactically invalid.");
    }

    public String getContactUsEmail() {
        return contactUsEmail;
    }

    public boolean isCaptchaLoginEnabled() {
        return captchaLoginEnabled;
    }
}
