package com.soldetix.muse.idm.i18n;

import java.util.Locale;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Service class for translated messages.
 *
 */
@Service
@RequiredArgsConstructor
public class InternationalizationUtils {

    private static final String ARABIC_LANGUAGE_CODE = "ar";

    private final MessageSource messageSource;

    /**
     * Use this for getting a message based only on the code, the argument is forwarded to
     * {@code getMessage(null, code)}
     *
     * @param code
     *            the bundle code of the message
     */
    public String getMessage(String code) {
        // This resolves to getMessage(Locale, String) because non-varargs overloads are tried
        // first. The null locale then means the current user's locale.
        return getMessage(null, code);
    }

    /**
     * Use this for getting a message based on the code and a set of arguments for the placeholders
     * present in the value of the bundle (if allowed to use placeholders e.g. {@code {0}}). The
     * length and value of same the placeholders is not validated
     * <p>
     * <b>Example:</b>
     *
     * <pre>
     * code=This minimum length is {0} characters.
     * </pre>
     *
     * Must be formatted in code, as:
     *
     * <pre>
     * internationalizationUtils.getMessage("code", 3);
     * </pre>
     *
     * Result will be:
     *
     * <pre>
     * "This minimum length is 3 characters."
     * </pre>
     *
     * @param code
     *            the bundle code of the message
     * @param args
     *            the set of args expected by the message
     */
    public String getMessage(String code, Object... args) {
        // args is already an Object[], so this binds to the Locale overload with the array passed
        // as is.
        return getMessage(null, code, args);
    }

    /**
     * Use this for getting a message based only on the {@code locale} and the code, the argument is
     * forwarded to {@code getMessage(locale, code, null)}
     *
     * @param locale
     *            the locale used for selecting the language of the message
     * @param code
     *            the bundle code of the message
     */
    public String getMessage(Locale locale, String code) {
        // The cast marks null as the whole args array, meaning no placeholder arguments, not one
        // null argument.
        return getMessage(locale, code, (Object[]) null);
    }

    /**
     * Use this for getting a message based on the language, code and a set of arguments for the
     * placeholders present in the value of the bundle (if allowed to use placeholders e.g.
     * {@code {0}}). The length and value of same the placeholders is not validated
     * <p>
     * <b>Example:</b>
     *
     * <pre>
     * code=This minimum length is {0} characters.
     * </pre>
     *
     * Must be formatted in code, as:
     *
     * <pre>
     * internationalizationUtils.getMessage(Locale.ENGLISH, "code", 3);
     * </pre>
     *
     * Result will be:
     *
     * <pre>
     * "This minimum length is 3 characters."
     * </pre>
     *
     * @param locale
     *            the locale used for selecting the language of the message
     * @param code
     *            the bundle code of the message
     * @param args
     *            the set of args expected by the message
     */
    public String getMessage(Locale locale, String code, Object... args) {
        if (Objects.isNull(locale)) {
            locale = getUserLocale();
        }
        // A code with no message found makes MessageSource throw NoSuchMessageException.
        return messageSource.getMessage(code, args, locale);
    }

    public static boolean isArabic(Locale locale) {
        // A null locale is never Arabic.
        if (Objects.isNull(locale)) {
            return false;
        }
        return matchLocaleLanguage(locale.getLanguage(), ARABIC_LANGUAGE_CODE);
    }

    public static boolean isArabic(String language) {
        return matchLocaleLanguage(language, ARABIC_LANGUAGE_CODE);
    }

    private static boolean matchLocaleLanguage(String sourceLanguage, String destinationLanguage) {
        // avoid null pointer exception
        if (Objects.isNull(sourceLanguage)) {
            return false;
        }
        if (sourceLanguage.equals(destinationLanguage)) {
            return true;
        }
        // Locale lowercases the language, so "AR" or " ar " matches. A full tag such as "ar_SA"
        // becomes "ar_sa" and does not match.
        return new Locale(destinationLanguage.trim()).getLanguage()
                .equals(new Locale(sourceLanguage.trim()).getLanguage());
    }

    /**
     * This is the locale bound to the current thread. LocaleContextHolder falls back to the
     * default locale when none is bound.
     */
    public static Locale getUserLocale() {
        return LocaleContextHolder.getLocale();
    }
}
