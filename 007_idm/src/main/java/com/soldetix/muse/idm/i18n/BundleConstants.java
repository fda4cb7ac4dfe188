/*
 * Holds the message keys that code passes to InternationalizationUtils.getMessage, which resolves
 * them through Spring's MessageSource for the request locale. Each value must match a key in every
 * bundle file exactly, case included. The naming mixes camelCase and snake_case segments, and the
 * part before the first dot groups related keys. Constant names do not always mirror their values:
 * USERS_NOT_FOUND sits under bulk_operation, and NO_USER_IMPORTED maps to import.no_user_found.
 * Search by value when looking for a bundle entry. The fields are compile-time constants, so Java
 * inlines them into the classes that use them, and those classes must be recompiled after a value
 * changes.
 */
package com.soldetix.muse.idm.i18n;

/**
 * Bundle keys constants.
 * <p>
 *
 * The constants will map a key from the current API to the value of that key present in the bundle
 * files
 *
 */
public final class BundleConstants {

    /**
     * Throwing here means even a reflective call to the constructor fails, so the class can never
     * be instantiated.
     */
    private BundleConstants() {
        throw new IllegalStateException();
    }

    /**
     * These are email subject keys. Renaming a value without renaming the entry in each bundle
     * makes the lookup fail at send time, not at startup, because nothing checks the keys in
     * advance.
     */
    public static final String EMAIL_SUBJECT_VALIDATE_EMAIL = "email_subject.validateEmail";
    public static final String EMAIL_SUBJECT_VALIDATED_EMAIL = "email_subject.validatedEmail";
    public static final String EMAIL_SUBJECT_RESET_PASSWORD = "email_subject.resetPassword";
    public static final String EMAIL_SUBJECT_CONTACT_US = "email_subject.contactUs";
    public static final String EMAIL_SUBJECT_PASSWORD_CHANGED = "email_subject.passwordChanged";
    public static final String EMAIL_SUBJECT_USER_APPROVED_BY_ADMIN = "email_subject.userRegistrationRequestApproved";
    public static final String EMAIL_SUBJECT_USER_REJECTED_BY_ADMIN = "email_subject.userRegistrationRequestRejected";
    public static final String EMAIL_SUBJECT_ADMIN_USER_APPROVED_BY_ADMIN = "email_subject.adminUserRegistrationRequestApproved";
    public static final String EMAIL_SUBJECT_ADMIN_USER_REJECTED_BY_ADMIN = "email_subject.adminUserRegistrationRequestRejected";
    public static final String EMAIL_SUBJECT_ACCOUNT_CREATED_BY_ADMIN = "email_subject.accountCreatedByAdmin";
    public static final String EMAIL_SUBJECT_PASSWORD_RESETED_BY_ADMIN = "email_subject.accountPasswordResetedByAdmin";
    public static final String EMAIL_SUBJECT_ACCOUNT_UPDATED_BY_ADMIN = "email_subject.accountUpdatedByAdmin";
    public static final String EMAIL_SUBJECT_VALIDATED_EMAIL_ADMIN = "email_subject.validatedEmailAdmin";
    /**
     * The value drops the Admin suffix that the constant name carries, so the bundle entry is
     * email_subject.aboutToExpiryAccounts.
     */
    public static final String EMAIL_SUBJECT_ABOUT_TO_EXPIRY_ACCOUNTS_ADMIN = "email_subject.aboutToExpiryAccounts";
    public static final String EMAIL_SUBJECT_RESET_TOTP_SECRET_KEY_BY_ADMIN = "email_subject.resetTOTPSecretKeyByAdmin";

    /**
     * These are user-management feedback keys. The message source formats any {0}-style
     * placeholders in their bundle values from the args passed to getMessage, and
     * InternationalizationUtils does not check that the argument count matches.
     */
    public static final String USERS_NOT_FOUND = "bulk_operation.selected_users_not_found";
    /**
     * GlobalExceptionHandler resolves this key for NotRegisteredStatusException.
     */
    public static final String USER_NOT_REGISTERED = "user_status.not_registered";
    public static final String USERS_SUCCESSFULLY_IMPORTED = "users.successfully_imported";
    public static final String USER_SUCCESSFULLY_REGISTERED = "user.successfully_registered";
    public static final String USER_SUCCESSFULLY_REGISTERED_EMAIL_VALIDATION_SKIPPED = "user.successfully_registered.email_validation_skipped";
    public static final String USER_PROFILE_UPDATED = "user_profile.successfully_updated";
    public static final String USER_SUCCESSFULLY_ADDED = "user.successfully_added";
    public static final String USER_SUCCESSFULLY_UPDATED = "user.successfully_updated";
    public static final String USERS_PASSWORD_RESETED = "selected_users.password_reseted";
    public static final String USER_NO_CHANGE_WAS_MADE = "user.no_change_made";
    public static final String USER_ACCOUNT_APPROVED = "user_account.approved";
    public static final String USER_ACCOUNT_REJECTED = "user_account.rejected";
    public static final String USER_PASSWORD_RESETED = "user.password_reseted";
    public static final String USER_SELECT_AT_LEAST_ONE = "user.select_at_least_one";
    public static final String USER_SELECT_ONE_ROLE = "user.select_one_role";
    public static final String USER_INVALID_ROLE_SELECTED = "user.invalid_role_selected";
    public static final String SELECTED_USERS_NO_CHANGE_WAS_MADE = "selected_users.no_changes_made";
    public static final String BULK_OPERATION_USERS_SUCCESSFULLY_DELETED = "bulk_operation.users_successfully_deleted";
    public static final String USER_INVALID_OLD_PASSWORD = "user.invalid_old_password";

    /**
     * Both token keys are resolved by GlobalExceptionHandler, for ExpiredTokenException and
     * TokenAlreadyUsedException.
     */
    public static final String TOKEN_EXPIRED = "token.expired";
    public static final String TOKEN_ALREADY_USED = "token.already_used";

    public static final String CAPTCHA_CLIENT_EXCEEDED_NUMBER_OF_REQUESTS = "captcha.number_of_requests_exceeded";
    public static final String CAPTCHA_RESPONSE_CONTAINS_INVALID_CHARACTERS = "captcha.invalid_characters";
    public static final String CAPTCHA_NOT_VALIDATED = "captcha.not_validated";
    public static final String CAPTCHA_UNAVAILABLE = "captcha.unavailable";

    /**
     * EXCEPTION_ERROR is the generic text for every redirect that has no specific message.
     * THROWABLE_ERROR is used only for throwables that are not Exceptions.
     * FREEMARKER_TEMPLATE_ERROR covers TemplateException.
     */
    public static final String EXCEPTION_ERROR = "exception.error";
    public static final String THROWABLE_ERROR = "throwable.error";
    public static final String FREEMARKER_TEMPLATE_ERROR = "freemarker.template_error";

    public static final String USER_REGISTRATION_EMAIL_VALIDATED = "user_registration.email_successfully_validated";
    /**
     * EMAIL_ERROR is shown when sending mail throws MessagingException, and
     * EMAIL_TEMPLATE_NOT_FOUND when FreeMarker cannot locate a template.
     */
    public static final String EMAIL_ERROR = "email.error";
    public static final String EMAIL_TEMPLATE_NOT_FOUND = "email_template.not_found";
    public static final String PASSWORD_RESET_EMAIL_SENT = "reset_password.email_successfully_sent";

    /**
     * These are user import keys, grouped under the import prefix; the CSV file key and the save
     * key are named differently from their values.
     */
    public static final String IMPORT_FILE_EMPTY_OR_NULL = "import.file_empty_or_null";
    public static final String IMPORT_FAILED_TO_READ_CSV_FILE = "import.failed_to_read_file";
    public static final String FAILED_TO_SAVE_IMPORTED_USERS = "import.failed_to_save";
    public static final String IMPORT_INVALID_USER_STATUS = "import.invalid_user_status";
    public static final String IMPORT_EMAIL_NOT_FOUND = "import.email_not_found";
    public static final String IMPORT_FULLNAME_NOT_FOUND = "import.fullname_not_found";

    public static final String IMPORT_INVALID_EXPIRY_DATE_FORMAT = "import.expiry_date.invalid_format";
    public static final String IMPORT_DUPLICATE_EMAIL = "import.duplicate_email";
    public static final String IMPORT_USER_SKIPPED = "import.user_skipped";
    public static final String IMPORT_NO_USER_DELETED = "import.no_user_deleted";
    /**
     * The two multipart keys back the MultipartException and MaxUploadSizeExceededException
     * handlers; oversize uploads get the second one because that handler is the more specific
     * match.
     */
    public static final String MULTIPART_EXCEPTION = "multipart.exception";
    public static final String MULTIPART_MAX_UPLOAD_SIZE_EXCEPTION = "multipart_exception.max_upload_size_exceeded";
    public static final String NO_USER_IMPORTED = "import.no_user_found";

    /**
     * Success and failure keys for refreshing the configuration.
     */
    public static final String CONFIGURATION_REFRESHED_ERROR = "refresh_configuration.failed";

    public static final String CONFIGURATION_REFRESHED_SUCCESS = "refresh_configuration.success";

    /**
     * Custom-field validation keys. The singular custom_field and plural custom_fields prefixes
     * are separate groups in the bundle.
     */
    public static final String CUSTOM_FIELD_SELECT_BOX_NOT_SELECTED = "custom_field.select.nothing_selected";

    public static final String CUSTOM_FIELD_EMPTY_VALUES = "custom_field.empty_values";

    public static final String CUSTOM_FIELD_ADMIN_ONLY = "custom_field.admin_only";

    public static final String CUSTOM_FIELD_UNKNOWN_NAME = "custom_field.unknown_name";

    public static final String CUSTOM_FIELDS_NOT_ALLOWED = "custom_fields.not_allowed";

    /**
     * These are user form validation keys under the camelCase userDto prefix, which must be
     * matched exactly in the bundle files.
     */
    public static final String USER_DTO_CONFIRM_EMAIL_NOT_MATCH = "userDto.confirm_email_not_match";

    public static final String USER_DTO_EMAIL_ALREADY_REGISTERED = "userDto.email_already_registered";

    public static final String USER_DTO_PASSWORD_MATCH_EMAIL = "userDto.password_match_email";

    public static final String USER_DTO_EMAIL_NOT_ALLOWED = "userDto.email_not_allowed";

    public static final String USER_DTO_EMAIL_DENIED = "userDto.denied_email";

    public static final String USER_DTO_INVALID_EMAIL_FORMAT = "userDto.invalid_email_format";

    public static final String USER_DTO_INVALID_FULL_NAME = "userDto.invalid_fullname";

    public static final String EMAIL_NOT_FOUND = "email.not_found";

    /**
     * Password policy keys; the values keep the spelling not_meet, which the bundle entries must
     * reproduce.
     */
    public static final String PASSWORD_LENGTH_REQUIREMENTS_NOT_MEET = "password.length_requirements_not_meet";

    public static final String PASSWORD_STRENGTH_REQUIREMENTS_NOT_MEET = "password.strength_requirements_not_meet";

    public static final String PASSWORD_PATTERN_REQUIREMENTS_NOT_MEET = "password.pattern_requirements_not_meet";

    public static final String PASSWORDS_NOT_MATCH = "password.not_match";

    public static final String PASSWORD_ALREADY_USED = "password.already_used";

    /**
     * These keys cover export, date format, profile update and bulk mail outcomes, spread over
     * several prefixes.
     */
    public static final String FAILED_TO_EXPORT_USERS = "export.failed";

    public static final String INVALID_ISO_DATE_FORMAT = "date.invalid_iso_format";

    public static final String FAILED_TO_UPDATE_USER_PROFILE = "user_profile.failed_to_update";

    public static final String USER_PROFILE_NO_CHANGES_MADE = "user_profile.no_changes_made";

    public static final String BULK_OPERATION_PROFILE_UPDATED = "bulk_operation.profile_updated";

    public static final String BULK_EMAIL_SUCCESSFULLY_SENT = "bulk_emails.successfully_sent";

    public static final String EMAIL_CONTENT_SUBJECT_REQUIRED_FIELDS = "email_form.required_content_and_subject";

    /**
     * Key for the message about an account blocked by login attempts.
     */
    public static final String LOGIN_ATTEMPT_USER_ACCOUNT_BLOCKED = "login_attempt.user_account_blocked";

    public static final String CONTACT_US_MESSAGE_SUCCESSFULLY_SENT = "contact_us.message_successfully_sent";

    public static final String OAUTH_CLIENT_ID_ALREADY_USED = "oauth.client_id_already_used";

    /**
     * Each payment provider has a pair of keys, one for a general error and one for a
     * checkout-session failure; adding a provider means adding both keys and both bundle entries.
     */
    public static final String PAYMENT_STRIPE_ERROR_MESSAGE = "payment.stripe.error_message";
    public static final String PAYMENT_STRIPE_CHECKOUT_SESSION_ERROR = "payment.stripe.checkout_session_error";

    public static final String PAYMENT_PAYSTACK_ERROR_MESSAGE = "payment.paystack.error_message";
    public static final String PAYMENT_PAYSTACK_CHECKOUT_SESSION_ERROR = "payment.paystack.checkout_session_error";

    public static final String PAYMENT_VERIFONE_ERROR_MESSAGE = "payment.verifone.error_message";
    public static final String PAYMENT_VERIFONE_CHECKOUT_SESSION_ERROR = "payment.verifone.checkout_session_error";

    /**
     * Unlike the other totp keys, this value uses dots between every word, so its bundle entry is
     * nested one segment per word.
     */
    public static final String USERS_TOTP_SECRET_KEY_RESETED_BY_ADMIN = "totp.secret_key.reseted.by.admin";

    /**
     * TOTP setup and login keys, all under the totp prefix.
     */
    public static final String TOTP_INVALID_ACCOUNT_PASSWORD = "totp.invalid_account_password";

    public static final String TOTP_INVALID_AUTHENTICATION_CODE = "totp.invalid_authentication_code";

    public static final String TOTP_SUCCESSFULLY_RESET = "totp.successfully_reset";

    public static final String TOTP_SUCCESSFULLY_UPDATED = "totp.successfully_updated";

    public static final String TOTP_SUCCESSFULLY_CONFIGURED = "totp.successfully_configured";

    public static final String TOTP_INVALID_BACKUP_CODE = "totp.invalid_backup_code";

    public static final String TOTP_INVALID_SECRET_KEY = "totp.invalid_secret_key";

    public static final String TOTP_INVALID_STATE = "totp.invalid_state";

    public static final String TOTP_IS_ENFORCED = "totp.is_enforced";

    public static final String TOTP_UNKNOWN_LOGIN_ERROR_MESSAGE = "totp.unknown_login_error_message";

    /**
     * License key file keys. Installation results and the various missing, expired, invalid and
     * unauthorised states each have their own entry.
     */
    public static final String LICENSE_KEY_FILE_SUCCESSFULLY_INSTALLED = "license_key_file.successfully_installed";
    public static final String LICENSE_KEY_FILE_INSTALLATION_FAILED = "license_key_file.installation_failed";
    public static final String LICENSE_KEY_FILE_MISSING = "license_key_file.missing";
    public static final String LICENSE_KEY_FILE_EXPIRED = "license_key_file.expired";
    public static final String LICENSE_KEY_FILE_INVALID = "license_key_file.invalid";
    public static final String LICENSE_KEY_FILE_ERROR = "license_key_file.error";
    public static final String LICENSE_KEY_FILE_MISSING_OR_INVALID = "license_key_file.missing_or_invalid";
    public static final String LICENSE_KEY_FILE_NOT_FIND_LOCAL_IP = "license_key_file.not_find_local_ip";
    public static final String LICENSE_KEY_FILE_UNAUTHORISED_INSTALLATION = "license_key_file.unauthorised_installation";

}
