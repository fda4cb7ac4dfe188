/*
 * Handles the email validation link: the token and email from the query go to UserRegisterService,
 * then a success message is flashed and the browser is redirected to the welcome page.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.service.UserRegisterService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that provides email validation functionality.
 */
@Controller
public class ValidateEmailController {

    private static final String REDIRECT_WELCOME_PAGE = "redirect:/welcome";

    public static final String VALIDATE_EMAIL_PAGE_PATH = "validateEmail";

    private final UserRegisterService userRegisterService;

    private final InternationalizationUtils internationalizationUtils;

    @GetMapping(VALIDATE_EMAIL_PAGE_PATH)
    public String validateEmail(@RequestParam("token") String token, @RequestParam("email") String email,
                                HttpServletRequest request, RedirectAttributes redirectAttributes) {

        // The service also receives redirectAttributes and may add its own flash values; the
        // success message below is added only if this call returns without throwing.
        userRegisterService.validateEmail(redirectAttributes, request, token, email);
        // put the success message to the new request
        ResponseDto<Object> response = new ResponseDto<>(internationalizationUtils.getMessage("user_registration.email_successfully_validated"));
        response.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_WELCOME_PAGE;
    }

    public ValidateEmailController(UserRegisterService userRegisterService, InternationalizationUtils internationalizationUtils) {
        this.userRegisterService = userRegisterService;
        this.internationalizationUtils = internationalizationUtils;
    }
}
