/*
 * Holds the reCAPTCHA site key, secret key and verification URL read from properties, and checks
 * right after injection that none of them is blank. CaptchaServiceGoogle reads the secret and the
 * URL from here when it builds each verification request.
 */
package com.soldetix.muse.idm.captcha;

import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CaptchaConfig implements ConfigurationValidator {

    public static final String ERROR_ATTRIBUTE_NAME = "captchaError";

    @Value("${captcha.site.key}")
    private String captchaSiteKey;

    @Value("${captcha.secret.key}")
    private String captchaSecretKey;

    @Value("${captcha.verification.url}")
    private String captchaVerificationUrl;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        Assert.isTrue(StringUtils.isNotBlank(captchaSiteKey), "Configured captcha site key can't be blank.");
        Assert.isTrue(StringUtils.isNotBlank(captchaSecretKey), "Configured captcha secret key can't be blank.");
        Assert.isTrue(StringUtils.isNotBlank(captchaVerificationUrl), "Configured captcha verification URL can't be blank.");
    }

    public String getCaptchaSiteKey() {
        return captchaSiteKey;
    }

    public String getCaptchaSecretKey() {
        return captchaSecretKey;
    }

    public String getCaptchaVerificationUrl() {
        return captchaVerificationUrl;
    }
}
