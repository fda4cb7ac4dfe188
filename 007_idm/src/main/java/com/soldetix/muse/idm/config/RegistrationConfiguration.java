/*
 * Gathers registration and password rules from properties: approval and email-validation flags,
 * allowed and denied email patterns, a full-name pattern, a payment type, and password length,
 * strength and pattern limits. The two email lists are filled by setter methods that Spring calls
 * with comma-separated property text. isRegistrationAdminApproval combines the automatic-approval
 * flag, the allowed list (through EmailUtils) and the global approval flag into an answer for one
 * email. After injection, validateConfigurations throws IllegalStateException on inconsistent
 * values, which stops the bean from being created.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.utils.EmailUtils;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RegistrationConfiguration implements ConfigurationValidator {

    /**
     * Field initializers match the placeholder defaults; Spring overwrites them with the resolved
     * values on injection.
     */
    @Value("${registration.skip.email.validation:false}")
    private boolean registrationSkipEmailValidation = false;

    @Value("${registration.admin.approval:false}")
    private boolean registrationAdminApproval = false;

    @Value("${registration.automatic.for.allowed.emails:false}")
    private boolean registrationAutomaticForAllowedEmails = false;

    /**
     * Not injected directly. It stays an empty immutable list unless its setter receives a usable
     * value, so the getter never returns null.
     */
    private List<String> registrationAllowedEmails = Collections.emptyList();

    private List<String> registrationDeniedEmails = Collections.emptyList();

    /**
     * The #{null} default leaves the field null when the property is absent; a null or blank value
     * skips the pattern check below.
     */
    @Value("${registration.fullName.pattern:#{null}}")
    private String fullNamePattern = null;

    /**
     * 'none' is the payment type used when the property is absent.
     */
    @Value("${registration.payment.type:none}")
    private String registrationPaymentType = "none";

    @Value("${password.minLength:6}")
    private int passwordMinLength = 6;

    @Value("${password.maxLength:32}")
    private int passwordMaxLength = 32;

    @Value("${password.strength:2}")
    private int passwordStrength = 2;

    @Value("${password.pattern:#{null}}")
    private String passwordPattern = null;

    /**
     * Initializes allowed emails for registration.
     *
     * @param allowedEmails comma separated values of email patterns for registration
     */
    @Value("${registration.allowed.email}")
    void setRegistrationAllowedEmails(String allowedEmails) {
        // A blank value keeps the empty default list rather than splitting.
        if (StringUtils.isBlank(allowedEmails)) {
            return;
        }

        List<String> processedEmailPatterns = com.soldetix.muse.idm.utils.StringUtils.commaSplit(allowedEmails);
        // If splitting yields nothing, the earlier list is kept. The result is wrapped read-only
        // so callers cannot change it.
        if (CollectionUtils.isNotEmpty(processedEmailPatterns)) {
            this.registrationAllowedEmails = Collections.unmodifiableList(processedEmailPatterns);
        }
    }

    /**
     * Initializes denied emails for registration.
     *
     * @param deniedEmails comma separated values of email patterns denied for registration
     */
    @Value("${registration.denied.email}")
    void setDeniedRegistrationEmails(String deniedEmails) {
        // Same handling as the allowed list: a blank value or an empty split leaves the default.
        if (StringUtils.isBlank(deniedEmails)) {
            return;
        }

        List<String> processedEmailPatterns = com.soldetix.muse.idm.utils.StringUtils.commaSplit(deniedEmails);
        if (CollectionUtils.isNotEmpty(processedEmailPatterns)) {
            this.registrationDeniedEmails = Collections.unmodifiableList(processedEmailPatterns);
        }
    }

    /**
     * Checks if registration admin approval is enabled for a particular user email.
     *
     * @param userEmail email of user for which to check admin approval during registration
     * @return when automatic registration for allowed emails is enabled and the email has a domain, {@code false}
     * if that domain is allowed and {@code true} otherwise; in all other cases
     * {@link com.soldetix.muse.idm.config.RegistrationConfiguration#registrationAdminApproval}
     */
    public boolean isRegistrationAdminApproval(String userEmail) {
        if (isRegistrationAutomaticForAllowedEmails()) {
            Optional<String> lowerCaseEmailDomainOptional = EmailUtils.getLowerCaseDomain(userEmail);
            if (lowerCaseEmailDomainOptional.isPresent()) {
                final String lowerCaseEmailDomain = lowerCaseEmailDomainOptional.get();
                boolean isEmaiDomainAllowed = EmailUtils.isEmailDomainAllowed(this, lowerCaseEmailDomain);
                return !isEmaiDomainAllowed;
            }
        }

        return isRegistrationAdminApproval();
    }

    @Override
    @PostConstruct
    public void validateConfigurations() {
        int configuredPasswordStrength = getPasswordStrength();
        // Strength must lie in 0..5 inclusive; for example, 6 or -1 throws.
        if (configuredPasswordStrength < 0 || configuredPasswordStrength > 5) {
            throw new IllegalStateException("Invalid password strength configured. Only values between 0 and 5 are allowed.");
        }

        int configuredPasswordMinimumLength = getPasswordMinLength();
        // Only negative lengths are rejected here, and the same holds for the maximum.
        if (configuredPasswordMinimumLength < 0) {
            throw new IllegalStateException("The minimum password length configuration must be a positive value.");
        }

        int configuredPasswordMaximumLength = getPasswordMaxLength();
        if (configuredPasswordMaximumLength < 0) {
            throw new IllegalStateException("The maximum password length configuration must be a positive value.");
        }

        // Equal lengths pass; a minimum of 8 with a maximum of 6 throws.
        if (configuredPasswordMinimumLength > configuredPasswordMaximumLength) {
            throw new IllegalStateException("The configured minimum password length must be greater or equal with configured maximum password length.");
        }

        boolean configuredRegistrationAutomaticForAllowedEmails = isRegistrationAutomaticForAllowedEmails();
        List<String> allowedEmails = getRegistrationAllowedEmails();
        // Enabling automatic approval with an empty allowed list throws.
        if (configuredRegistrationAutomaticForAllowedEmails && CollectionUtils.isEmpty(allowedEmails)) {
            throw new IllegalStateException("The automatic registration for allowed emails configuration must be enabled when at least one allowed email is configured.");
        }

        String configuredPasswordPattern = getPasswordPattern();
        if (StringUtils.isNotBlank(configuredPasswordPattern)) {
            try {
                // Compiled only to check syntax. The compiled Pattern is discarded, and the
                // PatternSyntaxException is kept as the cause.
                Pattern.compile(configuredPasswordPattern);
            } catch (PatternSyntaxException e) {
                throw new IllegalStateException("Configured password pattern is syntactically invalid.", e);
            }
        }

        String configuredFullNamePattern = getFullNamePattern();
        if (StringUtils.isNotBlank(configuredFullNamePattern)) {
            try {
                Pattern.compile(configuredFullNamePattern);
            } catch (PatternSyntaxException e) {
                throw new IllegalStateException("Configured full name pattern is syntactically invalid.", e);
            }
        }
    }

    public boolean isRegistrationSkipEmailValidation() {
        return registrationSkipEmailValidation;
    }

    /**
     * Returns the global flag alone, without the per-email logic of the overload above.
     */
    public boolean isRegistrationAdminApproval() {
        return registrationAdminApproval;
    }

    public boolean isRegistrationAutomaticForAllowedEmails() {
        return registrationAutomaticForAllowedEmails;
    }

    public List<String> getRegistrationAllowedEmails() {
        return registrationAllowedEmails;
    }

    public List<String> getRegistrationDeniedEmails() {
        return registrationDeniedEmails;
    }

    public String getFullNamePattern() {
        return fullNamePattern;
    }

    public String getRegistrationPaymentType() {
        return registrationPaymentType;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public int getPasswordStrength() {
        return passwordStrength;
    }

    public String getPasswordPattern() {
        return passwordPattern;
    }
}
