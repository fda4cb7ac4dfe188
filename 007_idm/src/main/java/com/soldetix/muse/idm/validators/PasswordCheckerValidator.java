/*
 * Checks a new password against the registration settings and reports failures on a Spring Errors
 * object. validatePassword runs the length, strength and pattern rules on newPassword, then
 * compares it with confirmPassword. Every check runs, so several errors can be added together. The
 * length, pattern and email-containment rules are Passay validators built on each call, while the
 * nested PasswordStrengthValidator scores strength. The length, strength and pattern rules each
 * treat a zero, inconsistent or blank setting as switched off.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.dto.PasswordUpdateDto;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.passay.AllowedRegexRule;
import org.passay.LengthRule;
import org.passay.MatchBehavior;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.UsernameRule;
import org.springframework.validation.Errors;

public final class PasswordCheckerValidator {

    private static final Logger log = LogManager.getLogger(PasswordCheckerValidator.class);

    private static final String CONFIRM_PASSWORD_FIELD_NAME = "confirmPassword";

    private static final String NEW_PASSWORD_FIELD_NAME = "newPassword";

    public static void validatePassword(RegistrationConfiguration registrationConfiguration,
                                        Errors errors,
                                        PasswordUpdateDto passwordUpdateDto) {
        // The length, strength and pattern rules each add their own code to newPassword, so a
        // short, weak password can carry three errors at once.
        if (!meetLengthRequirements(passwordUpdateDto.getNewPassword(), registrationConfiguration.getPasswordMinLength(), registrationConfiguration.getPasswordMaxLength())) {
            errors.rejectValue(NEW_PASSWORD_FIELD_NAME, "password.length_requirements_not_meet");
        }
        if (!PasswordStrengthValidator.meetStrengthRequirements(passwordUpdateDto.getNewPassword(), registrationConfiguration.getPasswordStrength())) {
            errors.rejectValue(NEW_PASSWORD_FIELD_NAME, "password.strength_requirements_not_meet");
        }
        if (!meetPatternRequirements(passwordUpdateDto.getNewPassword(), registrationConfiguration.getPasswordPattern())) {
            errors.rejectValue(NEW_PASSWORD_FIELD_NAME, "password.pattern_requirements_not_meet");
        }
        // Objects.equals makes two null passwords count as matching.
        if (!Objects.equals(passwordUpdateDto.getNewPassword(), passwordUpdateDto.getConfirmPassword())) {
            errors.rejectValue(CONFIRM_PASSWORD_FIELD_NAME, "password.not_match");
        }
    }

    /**
     * validatePassword does not call this method. Its error goes to newPassword, not to an email
     * field.
     */
    public static void validatePasswordMatchesEmail(Errors errors, String email, String password) {
        if (passwordMatchesEmail(password, email)) {
            errors.rejectValue(NEW_PASSWORD_FIELD_NAME, "userDto.password_match_email");
        }
    }

    static boolean meetLengthRequirements(String password, int minLength, int maxLength) {
        // A non-positive minimum, or a minimum above the maximum, turns the rule off, so min 8
        // with max 4 accepts anything. Otherwise LengthRule accepts lengths from min to max
        // inclusive, so with 8 and 64 a 7-character password fails.
        if (minLength <= 0 || minLength > maxLength) {
          return true;
        }
        Rule lengthRule = new LengthRule(minLength, maxLength);
        PasswordValidator passwordValidator = new PasswordValidator(lengthRule);
        RuleResult ruleResult = passwordValidator.validate(new PasswordData(password));
        return ruleResult.isValid();
    }

    static boolean passwordMatchesEmail(String password, String email) {
        // A null password or email counts as no match.
        if (Objects.isNull(password) || Objects.isNull(email)) {
            return false;
        }
        Rule usernameRule = new UsernameRule(true, true, MatchBehavior.Contains);
        PasswordValidator passwordValidator = new PasswordValidator(usernameRule);
        PasswordData passwordData = new PasswordData(email, password);
        RuleResult ruleResult = passwordValidator.validate(passwordData);
        return !ruleResult.isValid();
    }

    static boolean meetPatternRequirements(String password, String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return true;
        }
        try {
            Rule patternRule = new AllowedRegexRule(pattern);
            PasswordValidator passwordValidator = new PasswordValidator(patternRule);
            PasswordData passwordData = new PasswordData(password);
            RuleResult ruleResult = passwordValidator.validate(passwordData);
            return ruleResult.isValid();
        } catch (PatternSyntaxException e) {
            log.error("Invalid pattern configured for password validation.", e);
            return true;
        }
    }

    static final class PasswordStrengthValidator {

        private static final Pattern LOWER_CASE_LETTERS_PATTERN = Pattern.compile("[a-z]+");

        private static final Pattern UPPER_CASE_LETTERS_PATTERN = Pattern.compile("[A-Z]+");

        private static final Pattern NUMBERS_PATTERN = Pattern.compile("[0-9]+");

        private static final Pattern SPECIAL_CHARACTERS_PATTERN = Pattern.compile("[ \\\\!\"#$%&'()*+,-.\\/:;<=>?@\\[\\]^_`{|}~]");

        /**
         * The raw strength gets 2 points per character, +1 point when the password has at least 10 characters,
         * and 10 points for each of the following flags:
         * <ul>
         * <li> contains lower case letter </li>
         * <li> contains upper case letter </li>
         * <li> contains digits </li>
         * <li> contains special characters </li>
         * </ul>
         * The raw strength is capped at 10 for passwords of at most 6 characters or with a single flag,
         * at 20 with two flags and at 40 with three flags.
         * <p>
         * The raw strength is converted as follows:
         * <ul>
         * <li>up to 10 - 1</li>
         * <li>up to 20 - 2</li>
         * <li>up to 30 - 3</li>
         * <li>up to 40 - 4</li>
         * <li>above 40 - 5</li>
         * </ul>
         *
         * @param password                  the password that will be checked.
         * @param configuredPasswordStrength the minimum admitted strength
         * @return true if meets the minimum strength defined or false otherwise
         */
        protected static boolean meetStrengthRequirements(String password, int configuredPasswordStrength) {
            // A non-positive configured strength turns the rule off. Otherwise a blank password
            // always fails, and the score runs from 1 to 5.
            if (configuredPasswordStrength <= 0) {
                return true;
            }
            if (StringUtils.isNotBlank(password)) {
                int passwordStrength = calculatePasswordStrength(password);
                return passwordStrength >= configuredPasswordStrength;
            }
            return false;
        }

        private static int calculatePasswordStrength(String password) {
            int strength = 0;

            boolean containsLowerLetters = containsLowerCaseLetters(password);
            boolean containsUpperLetters = containsUpperCaseLetters(password);
            boolean containsNumbers = containsNumbers(password);
            boolean containsSpecialCharacters = containsSpecialCharacters(password);

            List<Boolean> flags = Arrays.asList(containsLowerLetters, containsUpperLetters, containsNumbers, containsSpecialCharacters);
            // Counts how many of the four character classes occur, from 0 to 4.
            long passedMatches = flags.stream().filter(Boolean.TRUE::equals).count();

            // For example, "Passw0rd!" has 9 characters, which give 18 with no length bonus. Four
            // flags add 40 for a total of 58, no cap applies, and it converts to 5.
            strength += 2 * password.length() + ((password.length() >= 10) ? 1 : 0);
            strength += passedMatches * 10;
            // The caps apply in sequence. "password1" scores 18 + 20 = 38 and two flags cap it at
            // 20, giving 2. "Password12" scores 20 + 1 + 30 = 51, capped at 40, giving 4. "abcdef"
            // scores 22, capped at 10 by its length, giving 1.
            strength = password.length() <= 6 ? Math.min(strength, 10) : strength;
            strength = passedMatches == 1 ? Math.min(strength, 10) : strength;
            strength = passedMatches == 2 ? Math.min(strength, 20) : strength;
            strength = passedMatches == 3 ? Math.min(strength, 40) : strength;
            // With zero flags no cap applies, so seven accented letters score 14 and convert to 2.
            int convertedStrength = 1;

            if (strength <= 10) {
                convertedStrength = 1;
            } else if (strength <= 20) {
                convertedStrength = 2;
            } else if (strength <= 30) {
                convertedStrength = 3;
            } else if (strength <= 40) {
                convertedStrength = 4;
            } else {
                convertedStrength = 5;
            }
            return convertedStrength;
        }

        static boolean containsLowerCaseLetters(String text) {
            return patternMatch(LOWER_CASE_LETTERS_PATTERN, text);
        }

        static boolean containsUpperCaseLetters(String text) {
            return patternMatch(UPPER_CASE_LETTERS_PATTERN, text);
        }

        static boolean containsNumbers(String text) {
            return patternMatch(NUMBERS_PATTERN, text);
        }

        static boolean containsSpecialCharacters(String text) {
            return patternMatch(SPECIAL_CHARACTERS_PATTERN, text);
        }

        /**
         * find() searches the whole text, so a single matching character anywhere sets the flag.
         */
        static boolean patternMatch(Pattern pattern, String text) {
            return pattern.matcher(text).find();
        }

        private PasswordStrengthValidator() {
            throw new IllegalStateException();
        }
    }

    private PasswordCheckerValidator() {
        throw new IllegalStateException();
    }
}
