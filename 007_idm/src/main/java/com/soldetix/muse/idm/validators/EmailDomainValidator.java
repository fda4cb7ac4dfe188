/*
 * Rejects the "email" field based on the address's lower-cased domain and the registration
 * settings. At most one error is added. The checks run in this order: a missing domain, then a
 * denied domain, then a domain outside the allowed list.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.utils.EmailUtils;

import java.util.Optional;

import org.springframework.validation.Errors;

public final class EmailDomainValidator {

    protected static final String EMAIL_FIELD_NAME = "email";

    public static void validateEmail(Errors errors, String email, RegistrationConfiguration registrationConfiguration) {
        Optional<String> lowerCaseEmailDomain = EmailUtils.getLowerCaseDomain(email);
        if (!lowerCaseEmailDomain.isPresent()) {
            errors.rejectValue(EMAIL_FIELD_NAME, "userDto.invalid_email_format");
        } else {
            String emailDomain = lowerCaseEmailDomain.get();
            boolean isEmailDomainDenied = EmailUtils.isEmailDomainDenied(registrationConfiguration, emailDomain);
            // The deny check comes first, so a domain that is both denied and allowed is still
            // refused.
            if (isEmailDomainDenied) {
                errors.rejectValue(EMAIL_FIELD_NAME, "userDto.denied_email");
            } else {
                boolean isEmailDomainNotAllowed = !EmailUtils.isEmailDomainAllowed(registrationConfiguration, emailDomain);
                boolean notAutomaticRegistrationForAllowedEmails = !registrationConfiguration.isRegistrationAutomaticForAllowedEmails();
                // A domain that is not allowed is refused only while automatic registration for
                // allowed emails is off. With it on, any domain that is not denied passes.
                if (isEmailDomainNotAllowed && notAutomaticRegistrationForAllowedEmails) {
                    errors.rejectValue(EMAIL_FIELD_NAME, "userDto.email_not_allowed");
                }
            }
        }
    }

    private EmailDomainValidator() {
        throw new IllegalStateException();
    }
}
