/*
 * Completes the emailed reset-password link. The GET handler checks that the email and token pair
 * belongs to a user and that the token has not expired, then shows a form carrying both values.
 * The POST handler validates that form, passes it to the reset-password service, and redirects
 * with a localized success message in flash attributes. The redirect goes to the lost-password
 * details page shared with ResetController.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.dto.ResetPasswordDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.ExpiredTokenException;
import com.soldetix.muse.idm.service.UserResetPasswordService;
import com.soldetix.muse.idm.validators.ResetPasswordFormValidator;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/reset-password")
public class ResetPasswordController extends BaseController {

    public static final String PAGE_NAME = "reset-password";

    private final UserResetPasswordService userResetPasswordService;
    private final ResetPasswordFormValidator resetPasswordFormValidator;

    @GetMapping
    public String resetPasswordGET(@RequestParam("email") String email, @RequestParam("token") String token, Model model) {
        // An unknown email and token pair throws from the BaseController lookup, and an expired
        // token throws ExpiredTokenException, so the form is rendered only for a live token.
        User user = findByEmailAndTokenAndThrowExceptionIfNotFound(email, token);
        Token databaseToken = user.getToken();
        if (databaseToken.isExpired()) {
            throw new ExpiredTokenException(databaseToken.getToken());
        }
        // The token and email go into the dto so the form posts them back; the POST handler reads
        // them only from the submitted form.
        model.addAttribute("resetPasswordDto", new ResetPasswordDto(token, email));
        return PAGE_NAME;
    }

    @PostMapping
    public String resetPasswordPOST(@Valid @ModelAttribute("resetPasswordDto") ResetPasswordDto resetPasswordForm, BindingResult bindingResult, RedirectAttributes redirectAttributes, HttpServletRequest request) {
        if(bindingResult.hasErrors()) {
            return PAGE_NAME;
        }
        userResetPasswordService.resetPassword(resetPasswordForm, request);

        ResponseDto<Object> response = new ResponseDto<>(getMessage("user.password_reseted"));
        response.addAsFlashAttribute(redirectAttributes);
        return ResetController.REDIRECT_RESET_LOST_PASSWORD_DETAILS_PAGE_NAME;
    }

    @InitBinder("resetPasswordDto")
    private void initPasswordFormValidatorBinder(WebDataBinder binder) {
        binder.addValidators(resetPasswordFormValidator);
    }

    public ResetPasswordController(UserResetPasswordService userResetPasswordService, ResetPasswordFormValidator resetPasswordFormValidator) {
        this.userResetPasswordService = userResetPasswordService;
        this.resetPasswordFormValidator = resetPasswordFormValidator;
    }
}
