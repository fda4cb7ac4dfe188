/*
 * Handles the approve-or-reject link for a pending registration: the email, token and approve flag
 * from the query string, together with the signed-in user's name as the approver, go to
 * UserRegisterService, and the outcome is flashed to the user list.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.service.UserRegisterService;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that provides user registration functionality.
 */
@Controller
public class UserRegistrationRequestController {

    public static final String PAGE_NAME = "user-register-approval";

    private final UserRegisterService userRegisterService;

    @GetMapping(PAGE_NAME)
    public String userRegistrationRequest(RedirectAttributes redirectAttributes, HttpServletRequest request,
                                          @RequestParam("email") String email, @RequestParam("token") String token,
                                          @RequestParam("approve") boolean approve, Principal principal) {
        // All three query parameters are required; a missing one, or an approve value that is not
        // a boolean, fails binding before the service is called.
        ResponseDto<Object> responseDto = userRegisterService.approveUserRegistration(request, email, token, approve, principal.getName());

        responseDto.addAsFlashAttribute(redirectAttributes);

        return "redirect:/users";
    }

    public UserRegistrationRequestController(UserRegisterService userRegisterService) {
        this.userRegisterService = userRegisterService;
    }
}
