/*
 * Serves the web endpoints for time-based one-time-password (TOTP) second-factor login, for users
 * enrolling, resetting, viewing and enabling TOTP, and for an admin page that holds a global TOTP
 * setting. The login POST takes a pending Authentication stored in the session under
 * USER_AUTHENTICATION_OBJECT and checks the submitted code or backup code through TOTPService. It
 * then puts that Authentication into the security context, records a LoginHistory row and hands
 * off to the AuthenticationSuccessHandler. Enrollment pages share one pattern: GET shows a secret,
 * and POST delegates to TOTPService, flashing the same secret back on error for the next GET. The
 * JSON, download and logout endpoints delegate to TOTPService, keyed by the principal's name.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.config.ApplicationConfiguration;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.dto.TOTPDto;
import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.entity.TOTPBackupCode;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.repository.LoginHistoryRepository;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.service.CustomPersistentTokenBasedRememberMeServices;
import com.soldetix.muse.idm.service.TOTPPasswordEncoder;
import com.soldetix.muse.idm.service.TOTPService;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.aerogear.security.otp.Totp;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Handlers return view names or "redirect:" strings that Spring MVC resolves; a null return from
 * the login POST means the success handler has already produced the response.
 */
@Controller
public class TOTPController extends BaseController {

	/**
	 * Used only to log failures of the AuthenticationSuccessHandler; every other error reaches the
	 * user as a flash message.
	 */
	private final static Logger log = LogManager.getLogger(TOTPController.class);

	public static final String TOTP_LOGIN_PAGE_NAME = "/totp-login";

	public static final String TOTP_CONFIGURE_PAGE_NAME = "/totp-configure";

	/**
	 * Redirect constants put Spring's "redirect:" prefix before the path, for example
	 * "redirect:/totp-configure".
	 */
	public static final String REDIRECT_TOTP_CONFIGURE_PAGE_NAME = "redirect:" + TOTP_CONFIGURE_PAGE_NAME;

	public static final String TOTP_CONFIGURE_DETAILS_PAGE_NAME = "totp-configure-details";

	/**
	 * The details name has no leading slash, so one is inserted here, giving
	 * "redirect:/totp-configure-details".
	 */
	public static final String REDIRECT_TOTP_CONFIGURE_SET_DETAILS_PAGE_NAME = "redirect:/" + TOTP_CONFIGURE_DETAILS_PAGE_NAME;

	public static final String TOTP_ADMIN_PAGE_NAME = "/totp-admin";

	public static final String REDIRECT_TOTP_ADMIN_PAGE_NAME = "redirect:" + TOTP_ADMIN_PAGE_NAME;

	public static final String TOTP_LOGOUT = "/totp-logout";

    public static final String ADD_TOTP_PAGE_NAME = "/totp/add";

    public static final String REDIRECT_ADD_TOTP_PAGE_NAME = "redirect:" + ADD_TOTP_PAGE_NAME;

	public static final String TOTP_DETAILS_PAGE_NAME = "/totp/details";

	public static final String REDIRECT_TOTP_DETAILS_PAGE_NAME = "redirect:" + TOTP_DETAILS_PAGE_NAME;

    public static final String TOTP_RESET_PAGE_NAME = "/totp/reset";

    public static final String REDIRECT_TOTP_RESET_PAGE_NAME = "redirect:" + TOTP_RESET_PAGE_NAME;

	public static final String TOTP_PASSWORD = "/totp/password";

	public static final String TOTP_ENABLE = "/totp/enable";

	public static final String TOTP_BACKUP_CODES = "/totp/backupCodes";

	public static final String TOTP_BACKUP_CODES_EXPORT = "/totp/backupCodes/export";

	/**
	 * Target for every failed login POST; backup-code attempts get "?useBackupCode=true" appended
	 * so the form reopens in that mode.
	 */
	private static final String REDIRECT_TO_TOTP_LOGIN_PAGE = "redirect:" + TOTP_LOGIN_PAGE_NAME;

	private static final String RESET_TO_EXPIRED_PASSWORD_PAGE = "redirect:/reset-expired-password";

	private final InternationalizationUtils internationalizationUtils;

	private final ApplicationConfiguration applicationConfiguration;

	private final ApplicationSettingsService applicationSettingsService;

	private final CustomPersistentTokenBasedRememberMeServices customPersistentTokenBasedRememberMeServices;

	private final LoginHistoryRepository loginHistoryRepository;

	private UserService userService;

	/**
	 * May be null; both success paths of the login POST check it first, and without it a
	 * successful login falls through to the configured entry-point URL.
	 */
	private final AuthenticationSuccessHandler successHandler;

	@Autowired
	private TOTPPasswordEncoder totpPasswordEncoder;

	@Autowired
	private TOTPService totpService;


	/**
	 * Runs before every handler in this controller, so each view gets an empty TOTPDto under
	 * "totpDTO" plus the signed-in name; it calls principal.getName(), so a principal must be
	 * present.
	 */
	@ModelAttribute
	private void addTotpDto(Model model, Principal principal) {
		model.addAttribute("totpDTO", new TOTPDto());
		model.addAttribute("userName", principal.getName());
	}

	@GetMapping(TOTP_LOGIN_PAGE_NAME)
	public String totpLogin(HttpServletRequest request, Model model, Principal principal, @RequestParam(name = "useBackupCode", defaultValue = "false") boolean useBackupCode) {
		User user = userService.findByEmail(principal.getName());

		boolean hasBackupCodes = false;
		// True when the user has at least one stored backup code, which lets the view offer the
		// backup-code option.
		if(user.getTotpBackupCodes().size() > 0) {
			hasBackupCodes = true;
		}

		model.addAttribute("hasBackupCodes", hasBackupCodes);
		// Comes from the query string and defaults to false; failed backup-code POSTs redirect
		// here with it set to true.
		model.addAttribute("useBackupCode", useBackupCode);

		return TOTP_LOGIN_PAGE_NAME;
	}

	@PostMapping(TOTP_LOGIN_PAGE_NAME)
	public String totpLogin(@Valid @ModelAttribute TOTPDto totpDTO, HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes, HttpSession httpSession) {
		ResponseDto<Object> responseDto = new ResponseDto<>();
		// The DTO is attached to the flash attributes before any work, and error messages are
		// added to it later in the catch block.
		responseDto.addAsFlashAttribute(redirectAttributes);

		Authentication userAuthentication = null;
		User authenticatedUser = null;
		// Stays null until the pending-session path has resolved the user, so only that path can
		// record a FAILED history row.
		LoginHistory.LoginHistoryBuilder loginHistoryBuilder = null;

		String userAgent = RequestUtils.getUserAgent(request);

		try {
			userAuthentication = (Authentication) httpSession.getAttribute("USER_AUTHENTICATION_OBJECT");

			if (userAuthentication == null) {
				// no pending authentication in the session: fall back to an already authenticated user
				SecurityContext securityContext = SecurityContextHolder.getContext();
				Authentication authentication = securityContext.getAuthentication();
				// The fallback applies only when the current context is authenticated as user or
				// admin and a success handler exists; the TOTP check still runs, and success ends
				// the request inside the handler.
				if (authentication != null && authentication.isAuthenticated() && successHandler != null
						&& (SecurityUtils.isCurrentUserAuthenticatedOnlyAsUser()
						|| SecurityUtils.isCurrentUserAuthenticatedAsAdmin())) {
					try {
						request.setAttribute("TOTPSucces", "true");
						userAuthentication = authentication;
						authenticatedUser = userService.findByEmail(userAuthentication.getName());
						totpService.validateTOTPDetails(request, authenticatedUser, totpDTO.getPassword(), totpDTO.isUseBackupCode());
						successHandler.onAuthenticationSuccess(request, response, userAuthentication);

						return null;
					} catch (IOException | ServletException e) {
						// Handler IO or servlet errors are only logged and control drops to the
						// generic exception below; any other exception from validateTOTPDetails
						// skips this catch and goes straight to the outer one.
						log.error("Exception while delegating to successHandler", e);
					}
				}

				// Reached when there is neither a pending session authentication nor a qualifying
				// current one, or when the handler failed; the outer catch turns this message into
				// a flash error.
				throw new Exception(internationalizationUtils.getMessage("totp.unknown_login_error_message"));
			}

			authenticatedUser = userService.findByEmail(userAuthentication.getName());
			// History starts as SUCCESS and is downgraded later, to TEMPORARY_CREDENTIALS on an
			// expired password or to FAILED in the catch.
			loginHistoryBuilder = LoginHistory.builder().ip(RequestUtils.getIP(request)).userAgent(userAgent).user(authenticatedUser)
					.status(LoginHistoryStatus.SUCCESS);

			// Must run before the Authentication enters the security context; if it throws, the
			// user stays unauthenticated and a FAILED row is saved.
			totpService.validateTOTPDetails(request, authenticatedUser, totpDTO.getPassword(), totpDTO.isUseBackupCode());

			SecurityContext securityContext = SecurityContextHolder.getContext();
			securityContext.setAuthentication(userAuthentication);

			// getSession(true) creates a session if none exists, so the context below always has
			// somewhere to be stored.
			HttpSession session = request.getSession(true);
			// Removing the pending object means a later POST will not take the pending-session
			// branch again.
			session.removeAttribute("USER_AUTHENTICATION_OBJECT");
			// Stored under SPRING_SECURITY_CONTEXT so that later requests in this session load the
			// now-complete authentication.
			session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);

			boolean requiresPasswordUpdate = authenticatedUser.requiresPasswordUpdate();
			if (requiresPasswordUpdate) {
				loginHistoryBuilder.status(LoginHistoryStatus.TEMPORARY_CREDENTIALS);
			}

			LoginHistory loginHistory = loginHistoryBuilder.build();
			// Saved before the expired-password branch, so that login is also recorded, with
			// TEMPORARY_CREDENTIALS.
			loginHistoryRepository.save(loginHistory);

			if (requiresPasswordUpdate) {
				//we're considering the login successful at this point and we'll forward to the reset-password page
				//and mark the authentication that is expired (at this point we don't have access to the plain password)
				SecurityUtils.authenticateAsUserWithAnExpiredPassword(request, authenticatedUser.getEmail());

				return RESET_TO_EXPIRED_PASSWORD_PAGE;
			}

			// Any non-null value of this session attribute counts as remember-me being on.
			if(httpSession.getAttribute("IS_REMEMBER_ME_ON") != null) {
				//'Remember me' functionality is ON, we're generating a new token
				customPersistentTokenBasedRememberMeServices.onTOTPLoginSuccess(request, response, SecurityContextHolder.getContext().getAuthentication());
			}
		} catch (Exception e) {
			// Failures that happen before the builder exists, such as in the fallback branch,
			// leave no history row.
			if (loginHistoryBuilder != null) {
				loginHistoryBuilder.status(LoginHistoryStatus.FAILED);
				LoginHistory loginHistory = loginHistoryBuilder.build();
				loginHistoryRepository.save(loginHistory);
			}

			responseDto.addErrorMessage(e.getMessage());
			if(totpDTO.isUseBackupCode()) {
				return REDIRECT_TO_TOTP_LOGIN_PAGE + "?useBackupCode=true";
			}

			return REDIRECT_TO_TOTP_LOGIN_PAGE;
		}

		// Reached only after the pending-session path succeeded without the expired-password
		// redirect.
		if (successHandler != null) {
			try {
				request.setAttribute("TOTPSucces", "true");
				successHandler.onAuthenticationSuccess(request, response, userAuthentication);

				return null;
			} catch (IOException | ServletException e) {
				log.error("Exception while delegating to successHandler", e);
			}
		}

		// Used when there is no success handler or when it failed with IO or servlet errors.
		return "redirect:" + applicationConfiguration.getEntryPointUrl();
	}

	@GetMapping(TOTP_ADMIN_PAGE_NAME)
	public String totpAdmin(Model model, Principal principal) {
		// Reads the stored "totpState" setting so the admin form shows its current value.
		model.addAttribute("totpState", applicationSettingsService.getSettingValue("totpState"));

		return TOTP_ADMIN_PAGE_NAME;
	}

	@PostMapping(TOTP_ADMIN_PAGE_NAME)
	public String totpAdmin(HttpServletRequest request, RedirectAttributes redirectAttributes) {
		// getParameter returns null when the field is absent, and the value goes to the service
		// as-is.
		final String totpState = request.getParameter("totpState");
		final ResponseDto<Object> responseDto = totpService.updateTotpStateSetting(totpState);
		responseDto.addAsFlashAttribute(redirectAttributes);
		return REDIRECT_TOTP_ADMIN_PAGE_NAME;
	}

	@PostMapping(TOTP_LOGOUT)
	public String logout(HttpServletRequest request) {
		// The service decides the resulting view or redirect.
		return totpService.logout(request);
	}

	@GetMapping(TOTP_DETAILS_PAGE_NAME)
	public String totpDetails(Principal principal, Model model) {
		User user = userService.findByEmail(principal.getName());

		// Unknown users, and users without TOTP enabled, are sent back to the profile page.
		if(user == null || !user.isTotpEnabled()) {
			return "redirect:/profile";
		}

		String totpSecret = user.getTotpSecret();
		// The stored secret is encrypted; the plain value is needed both for display and for
		// computing the current code.
		String decryptedSecret = totpPasswordEncoder.decrypt(totpSecret);

		model.addAttribute("secret", decryptedSecret);

        Totp totp = new Totp(decryptedSecret);
        // totp.now() is the code for the current time, shown so the user can compare it with their
        // authenticator.
        model.addAttribute("password", totp.now());
		model.addAttribute("userName", principal.getName());

		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		long currentTimeSeconds = calendar.getTimeInMillis()/1000;
		// Seconds elapsed in the current 30-second window, in UTC; at 125 seconds since the epoch
		// this gives 125 % 30 = 5.
		model.addAttribute("secFromPasswordGeneration", currentTimeSeconds % 30);

		boolean hasBackupCodes = false;
		List<String> backupCodes = new ArrayList<>();

		List<TOTPBackupCode> backupCodesObjs = user.getTotpBackupCodes();
		if(backupCodesObjs.size() > 0) {
			hasBackupCodes = true;
			// Backup codes are stored encrypted and each is decrypted for display; with no codes
			// the list stays empty and hasBackupCodes false.
			backupCodes = backupCodesObjs.stream().map(t -> totpPasswordEncoder.decrypt(t.getCode())).collect(Collectors.toList());
		}

		model.addAttribute("backupCodes", backupCodes);
		model.addAttribute("hasBackupCodes", hasBackupCodes);

		return TOTP_DETAILS_PAGE_NAME;
	}

    @GetMapping(ADD_TOTP_PAGE_NAME)
    public String addTOTP(Principal principal, Model model) {
        // After a failed POST the flashed "secret" is already in the model, so the page reuses the
        // secret the user tried; only a fresh visit generates a new one.
        Object secretAttr = model.getAttribute("secret");
        if(secretAttr == null) {
            model.addAttribute("secret", totpService.generateSecretKey(principal.getName()));
        }

        return ADD_TOTP_PAGE_NAME;
    }

    @PostMapping(ADD_TOTP_PAGE_NAME)
    public String addTOTP(@Valid @ModelAttribute TOTPDto totpDTO, BindingResult bindingResult, Principal principal, Model model, HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes) {
        ResponseDto<Object> responseDto = totpService.addTOTPAuthentication(principal.getName(), totpDTO);
        responseDto.addAsFlashAttribute(redirectAttributes);

        if(responseDto.hasErrors()) {
            // Flashing the submitted secret back keeps the same key on the retry page instead of
            // generating another.
            redirectAttributes.addFlashAttribute("secret", totpDTO.getSecret());
            return REDIRECT_ADD_TOTP_PAGE_NAME;
        }

        redirectAttributes.addFlashAttribute("successMessage", internationalizationUtils.getMessage("totp.successfully_configured"));

        // On success the user lands on the details page, which shows the secret, current code and
        // backup codes.
        return REDIRECT_TOTP_DETAILS_PAGE_NAME;
    }

    @GetMapping(TOTP_RESET_PAGE_NAME)
    public String resetTOTPSecret(Principal principal, Model model) {
        Object secretAttr = model.getAttribute("secret");
        if(secretAttr == null) {
            model.addAttribute("secret", totpService.generateSecretKey(principal.getName()));
        }

        return TOTP_RESET_PAGE_NAME;
    }

    @PostMapping(TOTP_RESET_PAGE_NAME)
    public String resetTOTPSecret(@Valid @ModelAttribute TOTPDto totpDTO, BindingResult bindingResult, Principal principal, Model model, HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes) {
        // Same flow as adding TOTP, but the service resets an existing configuration.
        ResponseDto<Object> responseDto = totpService.resetTOTPAuthentication(principal.getName(), totpDTO);
        responseDto.addAsFlashAttribute(redirectAttributes);

        if(responseDto.hasErrors()) {
            // Keeps the tried secret for the reset retry page, as in the add flow.
            redirectAttributes.addFlashAttribute("secret", totpDTO.getSecret());
            return REDIRECT_TOTP_RESET_PAGE_NAME;
        }

        redirectAttributes.addFlashAttribute("successMessage", internationalizationUtils.getMessage("totp.successfully_reset"));

        return REDIRECT_TOTP_DETAILS_PAGE_NAME;
    }

    @GetMapping(TOTP_CONFIGURE_PAGE_NAME)
    public String configureTOTPPage(Principal principal, Model model) {
        Object secretAttr = model.getAttribute("secret");
        if(secretAttr == null) {
            model.addAttribute("secret", totpService.generateSecretKey(principal.getName()));
        }

        return TOTP_CONFIGURE_PAGE_NAME;
    }

    @PostMapping(TOTP_CONFIGURE_PAGE_NAME)
    public String configureTOTP(@Valid @ModelAttribute TOTPDto totpDTO, BindingResult bindingResult, Principal principal, Model model, HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes) {
        // Same flow as the add and reset handlers, with a different success target.
        ResponseDto<Object> responseDto = totpService.configureTOTPAuthentication(principal.getName(), totpDTO);
		responseDto.addAsFlashAttribute(redirectAttributes);

		if(responseDto.hasErrors()) {
            redirectAttributes.addFlashAttribute("secret", totpDTO.getSecret());
			return REDIRECT_TOTP_CONFIGURE_PAGE_NAME;
		}

        // A successful configuration redirects to "/totp-configure-details" instead of the TOTP
        // details page.
        return REDIRECT_TOTP_CONFIGURE_SET_DETAILS_PAGE_NAME;
    }

	@PostMapping(TOTP_PASSWORD)
	public ResponseEntity<TOTPDto> getTOTPPassword(Principal principal) {
		// The service's DTO is returned as the response body with status 200.
		return ResponseEntity.ok(totpService.getTOTPPassword(principal.getName()));
	}

	@PostMapping(TOTP_BACKUP_CODES)
	@ResponseBody
	public List<String> backupCodes(Principal principal) {
		// @ResponseBody makes the returned list of codes the response body rather than a view
		// name.
		return totpService.backupCodes(principal.getName());
	}

	@PostMapping(TOTP_BACKUP_CODES_EXPORT)
	public void exportBackupCodes(Principal principal, HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes) throws IOException {
		// The service supplies the backup codes as an InputStream wrapped in a ResponseDto.
		ResponseDto<InputStream> responseDto = totpService.exportBackupCodes(principal.getName());
		responseDto.addAsFlashAttribute(redirectAttributes);

		// When the service returns no content, nothing is written to the response here.
		if(responseDto.hasContent()) {
			InputStream content = responseDto.getContent();
			// Streams the content as a download, using the file name the service supplies.
			RequestUtils.download(content, totpService.getExportBackupCodesFileName(), request.getServletContext(), response);
		}
	}

	@PostMapping(TOTP_ENABLE)
	@ResponseBody
	public ResponseDto<Object> enableTOTP(Principal principal, @RequestParam(name = "enable") boolean enable) {
		// The service's ResponseDto is serialized as the response body, so the caller reads
		// success or errors from it.
		return totpService.enableTOTP(principal.getName(), enable);
	}

	public TOTPController(InternationalizationUtils internationalizationUtils, ApplicationConfiguration applicationConfiguration,
			ApplicationSettingsService applicationSettingsService,
			CustomPersistentTokenBasedRememberMeServices customPersistentTokenBasedRememberMeServices, LoginHistoryRepository loginHistoryRepository,
			UserService userService, AuthenticationSuccessHandler successHandler,
			TOTPPasswordEncoder totpPasswordEncoder, TOTPService totpService) {
		this.internationalizationUtils = internationalizationUtils;
		this.applicationConfiguration = applicationConfiguration;
		this.applicationSettingsService = applicationSettingsService;
		this.customPersistentTokenBasedRememberMeServices = customPersistentTokenBasedRememberMeServices;
		this.loginHistoryRepository = loginHistoryRepository;
		this.userService = userService;
		this.successHandler = successHandler;

		this.totpPasswordEncoder = totpPasswordEncoder;
		this.totpService = totpService;
	}
}
