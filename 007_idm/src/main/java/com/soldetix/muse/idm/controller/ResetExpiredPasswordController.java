/*
 * Lets a user whose password has expired set a new one while signed in with the expired
 * credentials. Before each request, a model method supplies an empty ResetExpiredPasswordDto, and
 * the binder adds the expired-password form validator. The POST handler resets the password for
 * the principal's name. The current authentication is always dropped after a reset attempt,
 * whether it succeeds or not, and on success the user is redirected to a details page with a flash
 * message.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.ResetExpiredPasswordDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.UserResetPasswordService;
import com.soldetix.muse.idm.validators.ResetExpiredPasswordFormValidator;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class ResetExpiredPasswordController {

    /**
     * Serves both as the request path and as the view name the handlers return.
     */
    public static final String RESET_EXPIRED_PASSWORD_PAGE_NAME = "/reset-expired-password";
    private static final String RESET_EXPIRED_PASSWORD_DETAILS_PAGE_NAME = "reset-expired-password-details";
    private static final String REDIRECT_RESET_EXPIRED_PASSWORD_DETAILS_PAGE_NAME = "redirect:/" + RESET_EXPIRED_PASSWORD_DETAILS_PAGE_NAME;

    private final UserResetPasswordService userResetPasswordService;
    private final InternationalizationUtils internationalizationUtils;
    private final ResetExpiredPasswordFormValidator resetExpiredPasswordFormValidator;

    @ModelAttribute
    private void addResetExpiredPasswordDto(Model model) {
        model.addAttribute("resetExpiredPasswordDto", new ResetExpiredPasswordDto());
    }

    @GetMapping(value = RESET_EXPIRED_PASSWORD_PAGE_NAME)
    public String resetExpiredPasswordPage() {
        return RESET_EXPIRED_PASSWORD_PAGE_NAME;
    }


    @PostMapping(value = RESET_EXPIRED_PASSWORD_PAGE_NAME)
    public String resetExpiredPasswordPage(@Valid @ModelAttribute ResetExpiredPasswordDto resetExpiredPasswordDto, BindingResult bindingResult, Principal principal, HttpServletRequest request, RedirectAttributes redirectAttributes) {
        // Validation errors re-render the form without touching authentication, so the user can
        // retry in the same session.
        if (bindingResult.hasErrors()) {
            return RESET_EXPIRED_PASSWORD_PAGE_NAME;
        }

        // The finally block signs the user out even if the reset throws; the exception then
        // propagates and the redirect below is skipped.
        try {
            userResetPasswordService.resetExpiredPassword(principal.getName(), resetExpiredPasswordDto.getNewPassword(), request);
            ResponseDto<Object> response = new ResponseDto<>(internationalizationUtils.getMessage("user.password_reseted"));
            response.addAsFlashAttribute(redirectAttributes);
        } finally {
            SecurityUtils.invalidateCurrentAuthentication();
        }

        return REDIRECT_RESET_EXPIRED_PASSWORD_DETAILS_PAGE_NAME;
    }

    @InitBinder("resetExpiredPasswordDto")
    private void initExpiredPasswordFormValidatorBinder(WebDataBinder binder) {
        binder.addValidators(resetExpiredPasswordFormValidator);
    }

    public ResetExpiredPasswordController(UserResetPasswordService userResetPasswordService, InternationalizationUtils internationalizationUtils, ResetExpiredPasswordFormValidator resetExpiredPasswordFormValidator) {
        this.userResetPasswordService = userResetPasswordService;
        this.internationalizationUtils = internationalizationUtils;
        this.resetExpiredPasswordFormValidator = resetExpiredPasswordFormValidator;
    }
}
