package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.RegisterUserDto;
import com.soldetix.muse.idm.dto.ResponseDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/** Provides services and functions for user registration and account management. */
public interface UserRegisterService {

    /**
     * Registers a user.
     *
     * @param registerUserDto The attributes required to register a user.
     * @param request         The HTTP request that contains the details to create an application url for the confirm link.
     */
    void registerUser(RegisterUserDto registerUserDto, HttpServletRequest request);

    /**
     * Approves the registration of a user and activates their account or denies it.
     *
     * @param request HTTP request that provides the server name and port number for building the action URL
     * @param token   The confirmation token.
     * @param email   The email of the user to activate.
     * @param accept  Approve or deny user registration.
     * @param comment Optional comment for deny reason.
     * @return The response contains the error and success messages.
     */
    ResponseDto<Object> approveUserRegistration(HttpServletRequest request, String token, String email, boolean accept, String comment);

    /**
     * Validation to verify eMail.
     *
     * @param redirectAttributes The redirect attributes for redirecting to login page.
     * @param request            The HTTP request that contains the details to create an application url for the confirm link.
     * @param token              The eMail verification token.
     * @param email              The eMail address to verify.
     */
    void validateEmail(RedirectAttributes redirectAttributes, HttpServletRequest request, String token, String email);
}
