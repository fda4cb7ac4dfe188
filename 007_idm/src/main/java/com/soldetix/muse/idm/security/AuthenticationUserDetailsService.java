/*
 * Loads a Spring Security principal from an email-style username, but only after the login attempt
 * passes a block check and, when enabled, a captcha check. Both checks read the injected HTTP
 * request, and both run before any user lookup. Once the user is found, its roles, attributes,
 * password-expiry state and the global payment flag are fetched from separate services. These are
 * bundled into one UserPrincipal. Every collaborator arrives through setter injection and must be
 * wired before the first call.
 */
package com.soldetix.muse.idm.security;

import com.soldetix.muse.idm.attempt.login.LoginAttemptService;
import com.soldetix.muse.idm.captcha.CaptchaService;
import com.soldetix.muse.idm.config.IDMConfiguration;
import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.LoginAttemptException;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.payment.PaymentService;
import com.soldetix.muse.idm.service.AttributeService;
import com.soldetix.muse.idm.service.PasswordHistoryService;
import com.soldetix.muse.idm.service.RoleService;
import com.soldetix.muse.idm.service.UserService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class AuthenticationUserDetailsService implements UserDetailsService {

	private UserService userService;
	private RoleService roleService;
	private AttributeService attributeService;
	private LoginAttemptService loginAttemptService;
	private PasswordHistoryService passwordHistoryService;
	private InternationalizationUtils internationalizationUtils;
	private CaptchaService captchaService;
	private PaymentService paymentService;
	private IDMConfiguration idmConfiguration;

	/**
	 * Injected as the current HTTP request, so each login call sees the request that triggered it;
	 * both gate checks read from it.
	 */
	@Autowired
	private HttpServletRequest request;

	public UserDetails loadUserByUsername(final String username) {

		// Blocked accounts are rejected first, so they never reach the captcha check or the
		// database lookup; the message text is resolved through the i18n helper.
		if (loginAttemptService.isBlocked(request, username))
			throw new LoginAttemptException(internationalizationUtils.getMessage("login_attempt.user_account_blocked"));

		if (idmConfiguration.isCaptchaLoginEnabled()){
			// Any failure from captcha validation, whatever its type, becomes an
			// InsufficientAuthenticationException that carries the message key and keeps the
			// original cause.
			try {
				captchaService.validate(request);
			} catch (Exception e) {
				throw new InsufficientAuthenticationException("captcha.not_validated", e);
			}
		}
		// The username is treated as an email; a null result becomes UsernameNotFoundException
		// with the username as its message.
		User authenticatedUser = userService.findByEmail(username);
		if (Objects.isNull(authenticatedUser)) {
			throw new UsernameNotFoundException(username);
		}

		// Each value passed to the principal comes from its own service for the found user; the
		// payment flag is system-wide rather than per user.
		final Set<Role> roles = roleService.findByUsers(authenticatedUser);
		final Map<String, Attribute> userAttributes = attributeService.getAttributes(authenticatedUser);
		final boolean isCredentialsNonExpired = passwordHistoryService.isCredentialsNonExpired(authenticatedUser);
		final boolean isPaymentEnabled = paymentService.isEnabled();
		return new UserPrincipal(authenticatedUser, roles, userAttributes, isCredentialsNonExpired, isPaymentEnabled);

	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Autowired
	public void setRoleService(RoleService roleService) {
		this.roleService = roleService;
	}

	@Autowired
	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	@Autowired
	public void setLoginAttemptService(LoginAttemptService loginAttemptService) {
		this.loginAttemptService = loginAttemptService;
	}

	@Autowired
	public void setPasswordHistoryService(PasswordHistoryService passwordHistoryService) {
		this.passwordHistoryService = passwordHistoryService;
	}

	@Autowired
	public void setInternationalizationUtils(InternationalizationUtils internationalizationUtils) {
		this.internationalizationUtils = internationalizationUtils;
	}

	@Autowired
	public void setCaptchaService(CaptchaService captchaService) {
		this.captchaService = captchaService;
	}

	@Autowired
	public void setIdmConfiguration(IDMConfiguration idmConfiguration) {
		this.idmConfiguration = idmConfiguration;
	}

	@Autowired
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}
}
