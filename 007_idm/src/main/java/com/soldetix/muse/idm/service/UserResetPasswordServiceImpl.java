/*
 * Implements the password-reset operations on top of the user, token and email notification
 * services. Requesting a reset by email refreshes a registered user's token and mails a link. The
 * form-based resetPassword then looks the user up by email and token, rejects an expired token,
 * resets the token again and stores the new encoded password. resetPasswords gives each selected
 * user a random password and mails it, and resetExpiredPassword sets a new password for a known
 * email and clears that user's persistent logins.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.dto.EmailDto;
import com.soldetix.muse.idm.dto.ResetPasswordDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.ExpiredTokenException;
import com.soldetix.muse.idm.exceptions.NotRegisteredStatusException;
import com.soldetix.muse.idm.exceptions.TokenNotFoundException;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;
import com.soldetix.muse.idm.utils.RandomUtils;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserResetPasswordServiceImpl implements UserResetPasswordService {

	private static final Logger log = LogManager.getLogger(UserResetPasswordServiceImpl.class);

	private final UserService userService;

	private final TokenService tokenService;

	private final UserEmailNotificationService userEmailNotificationService;

	private final EncoderUtils encoderUtils;

	private final InternationalizationUtils internationalizationUtils;

	private final UserConfiguration userConfiguration;

	private final PersistentLoginsRepository persistentLoginsRepository;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseDto<Object> resetPasswords(List<UUID> userIds, boolean all, HttpServletRequest request) {
		ResponseDto<Object> responseDto = new ResponseDto<>();
		List<User> foundUsers = userService.getUsers(userIds, all);

		// If no users are found, only a warning is returned and nothing is generated, saved or
		// mailed.
		if (CollectionUtils.isEmpty(foundUsers)) {
			responseDto.addWarningMessage(
					internationalizationUtils.getMessage("bulk_operation.selected_users_not_found"));
		} else {
			log.info("Start bulk reset password for {} users.", foundUsers.size());
			// Each user gets a separately generated password, which is encoded on the entity and
			// mailed in clear form to that user; saveAll then persists every changed user in one
			// call after the loop.
			for (User user : foundUsers) {
				String generatedPassword = RandomUtils.generateRandomPassword();
				user.encodeAndSetPassword(encoderUtils, generatedPassword);
				userEmailNotificationService.sendPasswordResetedEmail(user, generatedPassword, request);
			}
			userService.saveAll(foundUsers);
			responseDto.addSuccessMessage(
					internationalizationUtils.getMessage("selected_users.password_reseted"));
			log.info("The password was successfully reset for {} users.", foundUsers.size());
		}
		return responseDto;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseDto<Object> resetPassword(EmailDto emailForm, HttpServletRequest request) {
		String userEmail = emailForm.getEmail();
		log.info("Reset password process started for [{}] email.", userEmail);
		User user = userService.findByEmailAndThrowExceptionIfNotFound(userEmail);
		log.info("There is a user associated with [{}] eamil for reset password process.", userEmail);

		// Only users with registered status may request a reset; the exception is thrown before
		// the token is touched.
		if (!user.hasRegisteredStatus()) {
			throw new NotRegisteredStatusException(userEmail);
		}

		Token token = user.getToken();
		// A registered user without a token gets TokenNotFoundException instead of a reset link.
		if (Objects.isNull(token)) {
			throw new TokenNotFoundException(userEmail);
		}

		// The token is reset with the configured expiry and saved before the email is built, so
		// the link uses the stored token.
		token.reset(userConfiguration.getUserTokenExpiry());
		token = tokenService.save(token);
		userEmailNotificationService.sendResetPaswordLinkEmail(token, user, request);
		log.info("The reset password token was generated and the reset password email for [{}] user was sent.",
				userEmail);
		// The response is returned empty, and failures reach the caller only as exceptions.
		return new ResponseDto<>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetPassword(ResetPasswordDto resetPasswordForm, HttpServletRequest request) {
		String userEmail = resetPasswordForm.getUserEmail();
		String userToken = resetPasswordForm.getUserToken();
		log.info("Reset password page was accessed by [{}] user.", userEmail);
		User user = userService.findByEmailAndTokenAndThrowExceptionIfNotFound(userEmail, userToken);
		Token databaseToken = user.getToken();

		// Expiry is the only token check here; an unmatched email and token pair has already
		// thrown during the lookup.
		if (databaseToken.isExpired()) {
			throw new ExpiredTokenException(databaseToken.getToken());
		}

		log.info("The password will be reset for [{}] user.", userEmail);
		// The token is reset and saved before the new password is encoded and stored, and the
		// confirmation email goes out only after both saves.
		databaseToken.reset(userConfiguration.getUserTokenExpiry());
		tokenService.save(databaseToken);
		user.resetPassword(encoderUtils, resetPasswordForm.getNewPassword());
		userService.save(user);
		userEmailNotificationService.sendResetPasswordEmail(user, request);
		log.info("The password was successfully reseted fot [{}] user.", userEmail);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetExpiredPassword(String email, String newPassword, HttpServletRequest request) {
		log.info("Reset expired password process started for [{}] email.", email);
		// This path uses the plain lookup by email, with no token from the caller; the stored
		// token is still reset with the configured expiry.
		User user = userService.findByEmail(email);
		Token databaseToken = user.getToken();
		databaseToken.reset(userConfiguration.getUserTokenExpiry());
		tokenService.save(databaseToken);
		user.resetPassword(encoderUtils, newPassword);
		userService.save(user);
		userEmailNotificationService.sendResetPasswordEmail(user, request);
		// The persistent-login entries stored under this email as username are deleted after the
		// new password has been saved and mailed.
		persistentLoginsRepository.deleteByUsername(email);
		log.info("The reset expired password finished for [{}] email.", email);
	}

	/**
	 * Spring supplies all seven collaborators through this single constructor.
	 */
	public UserResetPasswordServiceImpl(UserService userService, TokenService tokenService,
			UserEmailNotificationService userEmailNotificationService, EncoderUtils encoderUtils,
			InternationalizationUtils internationalizationUtils, UserConfiguration userConfiguration,
			PersistentLoginsRepository persistentLoginsRepository) {
		this.userService = userService;
		this.tokenService = tokenService;
		this.userEmailNotificationService = userEmailNotificationService;
		this.encoderUtils = encoderUtils;
		this.internationalizationUtils = internationalizationUtils;
		this.userConfiguration = userConfiguration;
		this.persistentLoginsRepository = persistentLoginsRepository;
	}
}
