/*
 * Handles self-registration. Before each request, a model method prepares a RegisterUserDto filled
 * with the descriptor's default attribute values, and the GET handler renders it. The POST handler
 * validates the form, checks the captcha, registers the user and redirects. Form validation runs
 * first, then the captcha, then registration, so a form with errors comes back without the captcha
 * service being called. After registration, a configuration flag decides whether the user goes
 * straight to the details page or to the confirm-email page, each with a localized success message
 * in flash attributes.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.captcha.CaptchaService;
import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptorService;
import com.soldetix.muse.idm.dto.RegisterUserDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.service.UserRegisterService;
import com.soldetix.muse.idm.validators.UserAttributesValidator;
import com.soldetix.muse.idm.validators.UserRegisterValidator;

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
public class RegisterController extends BaseController {

    private static final String REGISTER_PAGE = "register";
    private static final String REDIRECT_CONFIRM_EMAIL_PAGE = "redirect:/register-confirm-email";
    private static final String REDIRECT_REGISTER_DETAILS_PAGE = "redirect:/register-details";

    private UserRegisterValidator userRegisterValidator;
    private UserAttributesValidator userAttributesValidator;
    private UserRegisterService userRegisterService;
    private CaptchaService captchaService;
    private UserAttributesDescriptorService userAttributesDescriptorService;
    private RegistrationConfiguration registrationConfiguration;

    /**
     * POST binding writes into this fresh dto, so attributes the form leaves out keep their
     * descriptor defaults.
     */
    @ModelAttribute
    private void addUserAttributeDescriptor(Model model) {
        UserAttributesDescriptor userAttributesDescriptor = userAttributesDescriptorService.getUserAttributesDescriptor();
        RegisterUserDto registerUserDto = new RegisterUserDto();
        registerUserDto.fillDefaultAttributesValues(userAttributesDescriptor);
        model.addAttribute("registerUserDto", registerUserDto);
        model.addAttribute("userAttributesDescriptor", userAttributesDescriptor);
    }

    @GetMapping("register")
    public String registerPage() {
        return REGISTER_PAGE;
    }

    @PostMapping("register")
    public String registerUser(@Valid @ModelAttribute("registerUserDto") RegisterUserDto registerUserDto, BindingResult bindingResult, HttpServletRequest request, RedirectAttributes redirectAttributes, Model model) {
        if (bindingResult.hasErrors()) {
            return REGISTER_PAGE;
        }

        // Any exception from the captcha check, of whatever type, becomes a captchaError model
        // entry and the form is shown again. Exceptions from registerUser below are not caught
        // here.
        try {
            captchaService.validate(request);
        } catch (Exception exception) {
            model.addAttribute("captchaError", exception.getMessage());
            return REGISTER_PAGE;
        }
        userRegisterService.registerUser(registerUserDto, request);

        // No result of registerUser is used, so a new ResponseDto carries only the success message
        // added below.
        ResponseDto<Object> responseDto = new ResponseDto<>();
        responseDto.addAsFlashAttribute(redirectAttributes);

        // When email validation is skipped, the flow goes to the details page with a message
        // saying so; otherwise the user is sent to confirm their email.
        if (registrationConfiguration.isRegistrationSkipEmailValidation()) {
            responseDto.addSuccessMessage(getMessage("user.successfully_registered.email_validation_skipped"));
            return REDIRECT_REGISTER_DETAILS_PAGE;
        }

        responseDto.addSuccessMessage(getMessage("user.successfully_registered"));
        return REDIRECT_CONFIRM_EMAIL_PAGE;
    }

    @InitBinder("registerUserDto")
    private void bindUserRegisterValidator(WebDataBinder binder) {
        binder.addValidators(userRegisterValidator);
        binder.addValidators(userAttributesValidator);
    }

    public RegisterController(UserRegisterValidator userRegisterValidator, UserAttributesValidator userAttributesValidator, UserRegisterService userRegisterService, CaptchaService captchaService, UserAttributesDescriptorService userAttributesDescriptorService, RegistrationConfiguration registrationConfiguration) {
        this.userRegisterValidator = userRegisterValidator;
        this.userAttributesValidator = userAttributesValidator;
        this.userRegisterService = userRegisterService;
        this.captchaService = captchaService;
        this.userAttributesDescriptorService = userAttributesDescriptorService;
        this.registrationConfiguration = registrationConfiguration;
    }
}
