package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.ApplicationConfiguration;
import com.soldetix.muse.idm.dto.UserEmailDto;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.utils.RequestUtils;
import com.soldetix.muse.idm.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.security.util.InMemoryResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Builds the template models for account emails and hands them to EmailService. Every method
 * reading applicationConfiguration needs the setter below to have run first.
 */
@Service
public class UserEmailNotificationService {

    private static final Logger log = LogManager.getLogger(UserEmailNotificationService.class);

    private final EmailService emailService;
    private final UserService userService;
    /**
     * Not final because it is filled by setter injection, not by the constructor.
     */
    private ApplicationConfiguration applicationConfiguration;

    /**
     * Model key shared by the three templates that show a generated password, so they all read the
     * same name.
     */
    private static final String GENERATED_PASSWORD_EMAIL_ATTRIBUTE_NAME = "generatedPassword";

    public UserEmailNotificationService(EmailService emailService, UserService userService) {
        this.emailService = emailService;
        this.userService = userService;
    }

    /**
     * Builds up the i18n context model needed for email source
     *
     * @param user  The User who initiated the email action
     * @param token The Token associated with the user
     * @param request The client request associated with the user
     * @return A map containing the email i18n context data
     */
    public Map<String, Object> buildEmailContext(User user, Token token, HttpServletRequest request) {
        // A new mutable map per call, so callers can add their own keys without one email's model
        // leaking into another.
        Map<String, Object> context = new HashMap<>();

        // Null arguments leave their keys out entirely, so templates must cope with "user",
        // "token" or "remoteIP" being absent.
        if (Objects.nonNull(user)) {
            // The template gets a UserEmailDto built from the user, not the entity itself.
            context.put("user", new UserEmailDto(user));
        }

        if (Objects.nonNull(token)) {
            context.put("token", token);
        }

        if (Objects.nonNull(request)) {
            context.put("remoteIP", RequestUtils.getIP(request));
        }

        // "selfUrl" is the only key that is always present.
        context.put("selfUrl", applicationConfiguration.getApplicationUrl());

        return context;
    }

    /**
     * Builds up the i18n context model needed for email source
     *
     * @param user The User who initiated the email action
     * @return A map containing the email i18n context data
     */
    public Map<String, Object> buildEmailContext(User user) {
        return buildEmailContext(user, null, null);
    }

    /**
     * Builds up the i18n context model needed for email source
     *
     * @param user  The User who initiated the email action
     * @param request The client request associated with the user
     * @return A map containing the email i18n context data
     */
    public Map<String, Object> buildEmailContext(User user, HttpServletRequest request) {
        return buildEmailContext(user, null, request);
    }

    /**
     * Builds up the request params used for URL rewriting
     *
     * @param email The unique email associated with the account
     * @param token The Token associated with the user
     * @return A map containing the email i18n context data
     */
    public Map<String, String> buildParams(String email, String token) {
        // Null or blank values are left out of the map, so no empty email or token pair is passed
        // to the link builder.
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isNotBlank(email)) {
            params.put("email", email);
        }
        if (StringUtils.isNotBlank(token)) {
            params.put("token", token);
        }
        return params;
    }

    /**
     * Sends an email to the informed email at {@link User#getEmail()} with a link to reset the password.
     *
     * @param token   The Token associated with the user
     * @param user    The User who initiated the email action
     * @param request The client request associated with the user
     */
    public Future<Boolean> sendResetPaswordLinkEmail(Token token, User user, HttpServletRequest request) {
        // Both token and user are dereferenced here and must not be null.
        Map<String, String> params = buildParams(user.getEmail(), token.getToken());

        Map<String, Object> emailContext = buildEmailContext(user, token, request);

        // The link is the application URL plus the "reset-password" path, carrying the email and
        // token parameters built above.
        emailContext.put(
                "resetPasswordLink", URLUtils.getUrl(applicationConfiguration.getApplicationUrl(), "reset-password", params));

        // Unlike the admin-triggered emails, this uses the current thread's request locale, not
        // the configured default.
        return emailService.sendEmail(
                user.getEmail(), "email_subject.resetPassword", "resetPasswordLink.ftl", emailContext, LocaleContextHolder.getLocale());
    }

    /**
     * Sends an email to the informed email at {@link User#getEmail()} asking the user to confirm their email address used.
     *
     * @param token The Token associated with the user
     * @param user  The User who initiated the email action
     * @param request The client request associated with the user
     * @return {@code true} if the email was successfully sent, or {@code false} otherwise.
     */
    public Future<Boolean> sendValidationEmail(Token token, User user, HttpServletRequest request) {
        Map<String, String> params = buildParams(user.getEmail(), token.getToken());
        Map<String, Object> context = buildEmailContext(user, token, request);

        // Same shape as the reset link, but with the "validateEmail" path.
        context.put("validationLink", URLUtils.getUrl(applicationConfiguration.getApplicationUrl(), "validateEmail", params));

        return emailService.sendEmail(
                user.getEmail(), "email_subject.validateEmail", "validateEmail.ftl", context, LocaleContextHolder.getLocale());
    }

    /**
     * Sends an email to the informed email at {@link User#getEmail()} informing her/him that the password has been changed.
     *
     * @param user The User who initiated the email action
     * @param request The client request associated with the user
     */
    public void sendResetPasswordEmail(User user, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);

        // The result from sendEmail is not returned to the caller.
        emailService.sendEmail(
                user.getEmail(), "email_subject.passwordChanged", "passwordChanged.ftl", context, LocaleContextHolder.getLocale());
    }

    /**
     * Sends an email to the informed email at {@link User#getEmail()} informing her/him that the user registration request approved.
     *
     * @param user    The User who initiated the email action
     * @param request The client request associated with the user
     */
    public void sendAccountApprovedEmail(User user, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);

        // Uses the configured default locale, not the locale of the current request.
        emailService.sendEmail(
                user.getEmail(), "email_subject.userRegistrationRequestApproved", "accountApproved.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Sends an email to the informed email at {@link User#getEmail()} informing her/him that the user registration request rejected.
     *
     * @param user The User who initiated the email action
     * @param request The client request associated with the user
     */
    public void sendAccountRejectedEmail(User user, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);

        emailService.sendEmail(
                user.getEmail(), "email_subject.userRegistrationRequestRejected", "accountRejected.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Sends an email to all administrators of the application informing that a user enrolment request has been approved.
     *
     * @param user       The enrolled user who's request has been approved.
     * @param request    The client request associated with the user
     * @param adminEmail The admin user who approved
     */
    public void sendAdminAccountApprovedEmail(User user, HttpServletRequest request, String adminEmail) {
        // With no administrators, only a warning is logged and nothing is sent.
        List<EmailRequestDto> administratorEmails = getAdministratorEmails(user, request, adminEmail);
        if (CollectionUtils.isEmpty(administratorEmails)) {
            log.warn("There is no administrators to notify about that [{}] user account was approved.", user.getEmail());
        } else {
            emailService.sendBulkEmail(administratorEmails, "email_subject.adminUserRegistrationRequestApproved", "accountApprovedAdmin.ftl", applicationConfiguration.getDefaultLocale());
        }
    }

    /**
     * Sends an email to all administrators of the application informing that a user enrolment request has been rejected.
     *
     * @param user       The enrolled user who's request has been rejected.
     * @param request    The client request associated with the user
     * @param adminEmail The admin user who rejected
     */
    public void sendAdminAccountRejectedEmail(User user, HttpServletRequest request, String adminEmail) {
        List<EmailRequestDto> administratorEmails = getAdministratorEmails(user, request, adminEmail);
        if (CollectionUtils.isEmpty(administratorEmails)) {
            log.warn("There is no administrators to notify about that [{}] user account was rejected.", user.getEmail());
        } else {
            emailService.sendBulkEmail(administratorEmails, "email_subject.adminUserRegistrationRequestRejected", "accountRejectedAdmin.ftl", applicationConfiguration.getDefaultLocale());
        }
    }

    /**
     * Sent e-mail to the new added user, including the email address, username and the randomly generated password.
     *
     * @param user              The user who was created by an admin.
     * @param generatedPassword The randomly generated password included on the email.
     * @param request           The client request associated with the user
     */
    public void sendEmailToAddedUser(User user, String generatedPassword, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);
        // The generated password is placed in the model under the shared key for the template to
        // show.
        context.put(GENERATED_PASSWORD_EMAIL_ATTRIBUTE_NAME, generatedPassword);

        emailService.sendEmail(
                user.getEmail(), "email_subject.accountCreatedByAdmin", "newAccountCreatedByAdmin.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Sent an e-mail to {@param user} about account update.
     *
     * @param user              The user who's account is update is notified via email
     * @param generatedPassword The randomly generated password included on the email
     * @param passwordChanged   Mark if a new password has been generated for the user
     * @param request The client request associated with the user
     */
    public void sendEmailToUpdatedUser(User user, String generatedPassword, boolean passwordChanged, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);
        // The template receives the flag as well as the password, so it can tell whether a new
        // password was generated.
        context.put("passwordChanged", passwordChanged);
        context.put(GENERATED_PASSWORD_EMAIL_ATTRIBUTE_NAME, generatedPassword);

        emailService.sendEmail(
                user.getEmail(), "email_subject.accountUpdatedByAdmin", "accountUpdatedByAdmin.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Sent an email to {@param user}'s email address with the new password.
     *
     * @param user              The user who's password has been regenerated.
     * @param generatedPassword The generated password for that user.
     * @param request The client request associated with the user
     */
    public void sendPasswordResetedEmail(User user, String generatedPassword, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);
        context.put(GENERATED_PASSWORD_EMAIL_ATTRIBUTE_NAME, generatedPassword);

        emailService.sendEmail(
                user.getEmail(), "email_subject.accountPasswordResetedByAdmin", "passwordResetedByAdmin.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Sent an email to administrators to announce them the list of accounts that are about to expire.
     *
     * @param adminEmails The list of administrator's emails.
     */
    public void sendAccountsAboutToExpireNotification(List<EmailRequestDto> adminEmails) {
        // No empty check here; the list is passed to EmailService as given.
        emailService.sendBulkEmail(adminEmails, "email_subject.aboutToExpiryAccounts", "aboutToExpiryAccounts.ftl", applicationConfiguration.getDefaultLocale());
    }

    /**
     * Sent a email to a list of emails.
     *
     * @param emails        The list of emails to be send.
     * @param subject       The e-mail subject of the email to be sent. The parameter is an i18n key.
     * @param emailTemplate The content template to be sent by email.
     */
    public void sendBulkEmail(List<EmailRequestDto> emails, String subject, String emailTemplate) {
        emailService.sendBulkEmail(emails, subject, emailTemplate, applicationConfiguration.getDefaultLocale());
    }

    /**
     * Attachments become in-memory resources. Null, empty or unreadable files are dropped, and the
     * rest are still sent.
     */
    public void sendBulkEmail(List<EmailRequestDto> emails, String subject, String content, MultipartFile[] attachments) {
        List<Resource> resources = mapToResourceList(attachments);
        emailService.sendBulkEmail(emails, subject, content, resources, applicationConfiguration.getDefaultLocale());
    }

    public void sendEmail(String email, String subject, String templateName, Locale locale, Map<String, Object> model) {
        // Wraps the single address in a fixed-size list and delegates to the list overload.
        sendEmail(Arrays.asList(email), subject, templateName, locale, model);
    }

    public void sendEmail(List<String> adminEmails, String subject, String templateName, Locale locale, Map<String, Object> model) {
        // EmailService takes the model before the locale, the reverse of this method's parameter
        // order.
        emailService.sendEmail(adminEmails, subject, templateName, model, locale);
    }

    /**
     * Never returns null. A null or empty array gives an empty, mutable list.
     */
    protected static List<Resource> mapToResourceList(MultipartFile[] attachments) {
        List<Resource> resources = new ArrayList<>();
        if (ArrayUtils.isEmpty(attachments)) {
            return resources;
        }
        for (MultipartFile attachment : attachments) {
            addAttachmentAsResource(resources, attachment);
        }
        return resources;
    }

    /**
     * Null or zero-length uploads are skipped without logging.
     */
    static void addAttachmentAsResource(List<Resource> resources, MultipartFile attachment) {
        if (Objects.isNull(attachment) || attachment.isEmpty()) {
            return;
        }

        try {
            // The whole upload is read into memory before being attached.
            byte[] attachmentAsByteArray = IOUtils.toByteArray(attachment.getInputStream());
            // The original client filename becomes the resource description.
            InMemoryResource resource = new InMemoryResource(attachmentAsByteArray, attachment.getOriginalFilename());
            resources.add(resource);
        } catch (IOException e) {
            // A read failure is logged with the form field name. That attachment is left out, and
            // no exception reaches the caller.
            log.error("Failed to load in memory the [{}] email attachment.", attachment.getName(), e);
        }
    }

    /**
     * Retrieves the emails associated to the administrators of the application and decorates the content with some
     * common parameters.
     *
     * @param user       The used associated to the administrators notification to be sent.
     * @param request    The client request associated with the user.
     * @param adminEmail The email of the administrator user who initiated the email action.
     * @return A list of email request object which encapsulated all information necessary to be sent.
     */
    protected List<EmailRequestDto> getAdministratorEmails(User user, HttpServletRequest request, String adminEmail) {
        // A null or empty administrator list gives an immutable empty list, which callers treat as
        // "no one to notify".
        List<User> administrators = userService.getAdministrators();
        if (CollectionUtils.isEmpty(administrators)) {
            return Collections.emptyList();
        }

        List<EmailRequestDto> emails = new ArrayList<>(administrators.size() * 2);
        for (User admin : administrators) {
            // The model is rebuilt for each admin because each one gets its own "admin" entry. One
            // shared map would leave every request showing the last admin.
            Map<String, Object> emailContextModel = buildEmailContext(user, request);
            emailContextModel.put("adminEmail", adminEmail);
            emailContextModel.put("admin", new UserEmailDto(admin));
            emails.add(new EmailRequestDto(admin.getEmail(), emailContextModel));
        }

        return emails;
    }

    /**
     * Sent an e-mail to {@param user} about the her/his TOTP secret key has been reseted by an admin.
     *
     * @param user    The user who's TOTP secret key has been reseted by an admin.
     * @param request The client request associated with the user.
     */
    public void sendResetTOTPSecretKeyByAdminEmail(User user, HttpServletRequest request) {
        Map<String, Object> context = buildEmailContext(user, request);
        emailService.sendEmail(
                user.getEmail(), "email_subject.resetTOTPSecretKeyByAdmin", "resetTOTPSecretKeyByAdmin.ftl", context, applicationConfiguration.getDefaultLocale()
        );
    }

    /**
     * Setter injection; until this runs, applicationConfiguration is null.
     */
    @Autowired
    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }
}
