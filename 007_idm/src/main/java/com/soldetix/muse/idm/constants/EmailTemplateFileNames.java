/*
 * Holds the FreeMarker template file names used to build outgoing emails, one constant per email
 * kind, plus a fallback template name.
 */
package com.soldetix.muse.idm.constants;

public final class EmailTemplateFileNames {
    public static final String VALIDATED_EMAIL = "validatedEmail.ftl";
    public static final String VALIDATED_EMAIL_ADMIN = "validatedEmailAdmin.ftl";
    public static final String ACCOUNT_APPROVED = "accountApproved.ftl";
    public static final String ACCOUNT_APPROVED_ADMIN = "accountApprovedAdmin.ftl";
    public static final String RESET_PASSWORD_LINK = "resetPasswordLink.ftl";
    public static final String ACCOUNT_REJECTED = "accountRejected.ftl";
    public static final String ACCOUNT_REJECTED_ADMIN = "accountRejectedAdmin.ftl";
    public static final String VALIDATE_EMAIL = "validateEmail.ftl";
    public static final String PASSWORD_CHANGED = "passwordChanged.ftl";
    public static final String NEW_ACCOUNT_CREATED_BY_ADMIN = "newAccountCreatedByAdmin.ftl";
    public static final String ACCOUNT_UPDATED_BY_ADMIN = "accountUpdatedByAdmin.ftl";
    public static final String PASSWORD_RESETED_BY_ADMIN = "passwordResetedByAdmin.ftl";
    public static final String ABOUT_TO_EXPIRY_ACCOUNTS = "aboutToExpiryAccounts.ftl";
    public static final String CONTACT_US = "contactUs.ftl";
	/**
	 * Unlike the other constants, this value has no .ftl extension.
	 */
	public static final String DEFAULT_TEMPLATE_NAME = "Unknown";
	public static final String TOTP_SECRET_RESETED_BY_ADMIN = "resetTOTPSecretKeyByAdmin.ftl";

	/**
	 * Throwing here means the class cannot be instantiated, even through reflection.
	 */
	private EmailTemplateFileNames() {
        throw new IllegalStateException();
    }
}
