/*
 * Starts the lost-password flow. The GET handler shows a form for an email address. The POST
 * handler validates it, checks the captcha, asks the reset-password service to act on that email,
 * and redirects with a success message. Its redirect constant is protected static so
 * ResetPasswordController can reuse it as the end of its own flow.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.captcha.CaptchaService;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.dto.EmailDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.service.UserResetPasswordService;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/reset")
public class ResetController extends BaseController {

    protected static final String PAGE_NAME = "reset";
    protected static final String REDIRECT_RESET_LOST_PASSWORD_DETAILS_PAGE_NAME = "redirect:/reset-lost-password-details";

    private final CaptchaService captchaService;
    private final UserResetPasswordService userResetPasswordService;

    @GetMapping
    public String resetPassword(Model model) {
        // Each GET creates a new empty EmailDto, giving the form an object bound under the
        // emailForm name that the POST handler expects.
        model.addAttribute("emailForm", new EmailDto());
        return PAGE_NAME;
    }

    @PostMapping
    public String resetPasswordPOST(@Valid @ModelAttribute("emailForm") EmailDto emailForm, BindingResult bindingResult, HttpServletRequest request, Model model, RedirectAttributes redirectAttributes) {
        if (bindingResult.hasErrors()) {
            return PAGE_NAME;
        }

        // The captcha is checked only once the form is valid; any exception it throws is shown as
        // captchaError on the same page.
        try {
            captchaService.validate(request);
        } catch (Exception exception) {
            model.addAttribute("captchaError", exception.getMessage());
            return PAGE_NAME;
        }

        ResponseDto<Object> response = userResetPasswordService.resetPassword(emailForm, request);
        // The success message is added to whatever ResponseDto the service returns, and then the
        // whole dto goes into flash attributes for the details page.
        response.addSuccessMessage(getMessage("reset_password.email_successfully_sent"));
        response.addAsFlashAttribute(redirectAttributes);
        return REDIRECT_RESET_LOST_PASSWORD_DETAILS_PAGE_NAME;
    }

    public ResetController(CaptchaService captchaService, UserResetPasswordService userResetPasswordService) {
        this.captchaService = captchaService;
        this.userResetPasswordService = userResetPasswordService;
    }
}
