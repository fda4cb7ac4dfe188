/*
 * Extracts the domain of an email address, checks that domain against the registration allow and
 * deny patterns, and validates address syntax. Domain matching delegates to PatternUtils.matches.
 * Before that, a caller-supplied default decides the result for an empty or null pattern list: a
 * deny list then rejects nothing, and an allow list accepts everything.
 */
package com.soldetix.muse.idm.utils;

import com.soldetix.muse.idm.config.RegistrationConfiguration;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EmailUtils {
    private static final Logger log = LogManager.getLogger(EmailUtils.class);

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the case rules of the default
     * locale.
     */
    public static Optional<String> getLowerCaseDomain(String email) {
        return getDomain(email).map(emailDomain -> emailDomain.toLowerCase(Locale.ROOT));
    }

    /**
     * Extract the email domain from the email address.
     */
    public static Optional<String> getDomain(String email) {
        if (org.apache.commons.lang3.StringUtils.isBlank(email)) {
            return Optional.empty();
        }
        String trimmedEmail = email.trim();
        int atIndex = trimmedEmail.lastIndexOf('@');
        if (atIndex > -1) {
            String emailDomain = trimmedEmail.substring(atIndex + 1);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(emailDomain)) {
                return Optional.of(emailDomain);
            }
        }
        return Optional.empty();
    }

    public static boolean isEmailDomainDenied(RegistrationConfiguration registrationConfiguration, String emailDomain) {
        // Default false: with no deny patterns configured, no domain is denied.
        return emailDomainMatches(emailDomain, registrationConfiguration::getRegistrationDeniedEmails, () -> false);
    }

    public static boolean isEmailDomainAllowed(RegistrationConfiguration registrationConfiguration, String emailDomain) {
        // Default true: with no allow patterns configured, every domain is allowed.
        return emailDomainMatches(emailDomain, registrationConfiguration::getRegistrationAllowedEmails, () -> true);
    }

    public static boolean emailDomainMatches(String emailDomain, Supplier<List<String>> emailDomainPatternsSupplier, BooleanSupplier emptyEmailDomainPatternsSupplier) {
        List<String> emailDomainPatterns = emailDomainPatternsSupplier.get();
        // The empty-list default must be applied here. PatternUtils.matches itself returns true
        // for an empty list, so without this check an empty deny list would deny every domain.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(emailDomainPatterns)) {
            return emptyEmailDomainPatternsSupplier.getAsBoolean();
        }
        boolean emailDomainMatchesPatterns = PatternUtils.matches(emailDomainPatterns, emailDomain);
        log.debug("The [{}] email domain matches [{}] configured [{}] email domain patterns.", emailDomain, emailDomainMatchesPatterns, emailDomainPatterns);
        return emailDomainMatchesPatterns;
    }

    public static boolean isSyntacticallyValid(String email) {
        if (org.apache.commons.lang3.StringUtils.isBlank(email)) {
            return false;
        }
        return EmailValidator.getInstance().isValid(email);
    }

    public static boolean isSyntacticallyInvalid(String email) {
        return !isSyntacticallyValid(email);
    }

    private EmailUtils() {
        throw new IllegalStateException();
    }
}
