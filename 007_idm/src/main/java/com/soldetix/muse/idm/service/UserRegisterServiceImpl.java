/*
 * Registers new accounts and moves them through email validation and, optionally, administrator
 * approval. registerUser builds a User with the default user roles and either registers it at
 * once, when email validation is skipped, or marks it as awaiting validation. It then persists the
 * user, saves a Token linked to the saved user, and emails a validation link if validation is
 * required. validateEmail later consumes that token and either puts the user into pending admin
 * review, notifying the user and every administrator, or registers the user directly.
 * approveUserRegistration applies the administrator's decision, and the class-level @Transactional
 * runs each call in a Spring transaction.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.ApplicationConfiguration;
import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.dto.RegisterUserDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.ExpiredTokenException;
import com.soldetix.muse.idm.exceptions.TokenAlreadyUsedException;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.utils.URLUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Service
@Transactional
public class UserRegisterServiceImpl implements UserRegisterService {

	private static final Logger log = LogManager.getLogger(UserRegisterServiceImpl.class);

	private final UserService userService;

	private final RoleService roleService;

	private final TokenService tokenService;

	private final UserEmailNotificationService userEmailNotificationService;

	private final EncoderUtils encoderUtils;

	private final InternationalizationUtils internationalizationUtils;

	private final RegistrationConfiguration registrationConfiguration;

	private final ApplicationConfiguration applicationConfiguration;

	private final UserConfiguration userConfiguration;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerUser(RegisterUserDto userDto, HttpServletRequest request) {
		log.info("Start user registration for [{}] email.", userDto.getEmail());
		// The new account gets the role set that the role service returns; the raw password from
		// the form goes to the User constructor together with the encoder and the configured
		// account expiry.
		Set<Role> userRoles = roleService.getUserRoleAsSet();
		User user = new User(encoderUtils, userRoles, userDto.getEmail(), userDto.getNewPassword(),
				userDto.getFullName(), userDto.getAffiliation(), userConfiguration.getUserAccountExpiry());

		// Skipping validation registers the account here and completes the token below, so no
		// validation email is sent; otherwise the awaiting status makes validateEmail the next
		// required step.
		if (registrationConfiguration.isRegistrationSkipEmailValidation()) {
			user.register();
		} else {
			user.setStatus(Status.AWAIT_EMAIL_VALIDATION);
		}

		// The mapper receives the user, so each attribute is built against the account that will
		// own it before the user is saved.
		Map<String, Attribute> userAttributes = AttributeMapper.toMap(userDto.getAttributes(), user);
		user.setAttributes(userAttributes);

		// The token is created before the user is saved and then re-linked to the instance that
		// save returns, so it refers to the persisted user rather than the transient one.
		Token token = new Token(user, userConfiguration.getUserTokenExpiry());
		user = userService.save(user);
		token.setUser(user);

		if (registrationConfiguration.isRegistrationSkipEmailValidation()) {
			// Completing the token at registration time does the same as a successful
			// validateEmail, so the token state matches the already registered status.
			token.completeAccountRegistration(userConfiguration.getUserTokenExpiry());
		}
		tokenService.save(token);

		if (!registrationConfiguration.isRegistrationSkipEmailValidation()) {
			// The email is sent only after both the user and the token are saved, so the link it
			// carries refers to stored records.
			userEmailNotificationService.sendValidationEmail(token, user, request);
		}

		log.info("The [{}] user was successfully registered.", userDto.getEmail());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseDto<Object> approveUserRegistration(HttpServletRequest request, String email, String token,
			boolean approve, String adminEmail) {
		ResponseDto<Object> responseDto = new ResponseDto<>();
		log.info("Approve or reject the [{}] user registration.", email);
		// The lookup throws when no user matches both the email and the token, so a mismatched
		// link fails before any status change or email.
		User user = userService.findByEmailAndTokenAndThrowExceptionIfNotFound(email, token);
		if (approve) {
			user.register();
			userEmailNotificationService.sendAccountApprovedEmail(user, request);
			userEmailNotificationService.sendAdminAccountApprovedEmail(user, request, adminEmail);
			responseDto
					.addSuccessMessage(internationalizationUtils.getMessage("user_account.approved", user.getEmail()));
			log.info("User registration was approved for [{}] user account.", email);
		} else {
			user.reject();
			userEmailNotificationService.sendAccountRejectedEmail(user, request);
			userEmailNotificationService.sendAdminAccountRejectedEmail(user, request, adminEmail);
			responseDto
					.addWarningMessage(internationalizationUtils.getMessage("user_account.rejected", user.getEmail()));
			log.info("User registration was rejected for [{}] user account.", email);
		}
		// Either branch's status change is persisted by this single save; the response carries a
		// localized success message for approval or a warning for rejection.
		userService.save(user);
		return responseDto;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateEmail(RedirectAttributes redirectAttributes, HttpServletRequest request, String token,
			String email) {
		log.info("Start validation email process for [{}] user.", email);
		User user = userService.findByEmailAndTokenAndThrowExceptionIfNotFound(email, token);
		Token databaseToken = user.getToken();
		// The completed check runs before the expiry check, so a token that is both used and
		// expired reports TokenAlreadyUsedException.
		if (databaseToken.isCompleted()) {
			throw new TokenAlreadyUsedException(databaseToken.getToken());
		}

		if (databaseToken.isExpired()) {
			throw new ExpiredTokenException(databaseToken.getToken());
		}

		// The token is completed and saved before any status change; the saved instance is kept
		// because the email context and the approval link below are built from it.
		databaseToken.completeAccountRegistration(userConfiguration.getUserTokenExpiry());
		databaseToken = tokenService.save(databaseToken);

		String userEmail = user.getEmail();
		// The admin-approval decision takes the user's email, so whether review is required can
		// depend on the address being registered.
		if (registrationConfiguration.isRegistrationAdminApproval(userEmail)) {
			user.changeStatusToPendingAdminReview();

			userService.save(user);

			// The same context map serves both emails; the approval link is added only after the
			// user's email has been sent, so only the administrators' email carries it.
			Map<String, Object> context = userEmailNotificationService.buildEmailContext(user, databaseToken, request);
			userEmailNotificationService.sendEmail(userEmail, "email_subject.validatedEmail", "validatedEmail.ftl",
					applicationConfiguration.getDefaultLocale(), context);

			List<String> adminEmails = userService.getAdminEmails();
			if (CollectionUtils.isNotEmpty(adminEmails)) {
				Map<String, String> params = userEmailNotificationService.buildParams(email, databaseToken.getToken());
				context.put("userRegisterApprovalLink",
						URLUtils.getUrl(applicationConfiguration.getApplicationUrl(), "user-register-approval", params));
				userEmailNotificationService.sendEmail(adminEmails, "email_subject.validatedEmailAdmin",
						"validatedEmailAdmin.ftl", applicationConfiguration.getDefaultLocale(), context);
			} else {
				log.error("No administrator was found in order to validate the registration request.");
			}
		} else {
			// Without admin approval, the account is registered straight away and the user
			// receives the approval email.
			user.register();
			userEmailNotificationService.sendAccountApprovedEmail(user, request);
			userService.save(user);
		}
		log.info("The email was successfully validated for [{}] user.", email);
	}

	/**
	 * Spring supplies all nine collaborators through this single constructor.
	 */
	public UserRegisterServiceImpl(UserService userService, RoleService roleService, TokenService tokenService,
			UserEmailNotificationService userEmailNotificationService, EncoderUtils encoderUtils,
			InternationalizationUtils internationalizationUtils, RegistrationConfiguration registrationConfiguration,
			ApplicationConfiguration applicationConfiguration, UserConfiguration userConfiguration) {
		this.userService = userService;
		this.roleService = roleService;
		this.tokenService = tokenService;
		this.userEmailNotificationService = userEmailNotificationService;
		this.encoderUtils = encoderUtils;
		this.internationalizationUtils = internationalizationUtils;
		this.registrationConfiguration = registrationConfiguration;
		this.applicationConfiguration = applicationConfiguration;
		this.userConfiguration = userConfiguration;
	}
}
