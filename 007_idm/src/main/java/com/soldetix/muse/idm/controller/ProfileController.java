/*
 * Serves the signed-in user's own profile page. A model method runs before each GET and POST. It
 * loads the user by the principal's name, the attribute descriptor and the TOTP setting value, and
 * builds a ProfileUpdateDto prefilled with the user's data and attributes. The GET handler just
 * renders that model. The POST handler binds the submitted form onto the prefilled dto, runs the
 * registered validator plus an email-based password check, and then either re-renders the form
 * with errors or passes the dto to the profile service and redirects back with the service's
 * messages as flash attributes.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptorService;
import com.soldetix.muse.idm.dto.ProfileUpdateDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.service.UserProfileService;
import com.soldetix.muse.idm.validators.PasswordCheckerValidator;
import com.soldetix.muse.idm.validators.ProfileUpdateDtoValidator;

import java.security.Principal;
import java.util.Map;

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
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/profile")
public class ProfileController extends BaseController {

    private static final String PROFILE_PAGE_NAME = "profile";
    public static final String REDIRECT_PROFILE_PAGE_NAME = "redirect:/" + PROFILE_PAGE_NAME;


    private ProfileUpdateDtoValidator profileUpdateDtoValidator;
    private UserAttributesDescriptorService userAttributesDescriptorService;
    private UserProfileService userProfileService;
    private ApplicationSettingsService applicationSettingsService;

    /**
     * Because this runs before every handler in this controller, a form re-rendered after errors
     * still has the descriptor, the user and the TOTP value it needs. The user's attributes pass
     * through AttributeMapper.filterAndMapByAdminOnly before they go into the dto.
     */
    @ModelAttribute
    private void addModels(Model model, Principal principal) {
        model.addAttribute("userAttributesDescriptor", userAttributesDescriptorService.getUserAttributesDescriptor());
        User authenticatedUser = findByEmail(principal.getName());
        model.addAttribute("authenticatedUser", authenticatedUser);
        Map<String, String> attributes = AttributeMapper.filterAndMapByAdminOnly(userAttributesDescriptorService, authenticatedUser.getAttributes());
        // On POST, Spring binds the request parameters onto this existing dto instead of creating
        // a new one, so fields missing from the submitted form keep the user's current values.
        model.addAttribute("updateProfileDto", new ProfileUpdateDto(authenticatedUser, attributes));
        model.addAttribute("appTotpState", applicationSettingsService.getSettingValue("totpState"));
    }

    @GetMapping
    public String profile() {
        return PROFILE_PAGE_NAME;
    }

    @PostMapping
    public String profile(@Valid @ModelAttribute("updateProfileDto") ProfileUpdateDto profileUpdateDto, BindingResult bindingResult, Principal principal, RedirectAttributes redirectAttributes) {
        // This gets the same bindingResult before the hasErrors check, so anything it records
        // there also sends the user back to the form.
        PasswordCheckerValidator.validatePasswordMatchesEmail(bindingResult, principal.getName(), profileUpdateDto.getNewPassword());

        if(bindingResult.hasErrors()) {
            return PROFILE_PAGE_NAME;
        }

        ResponseDto<Object> responseDto = userProfileService.updateProfile(profileUpdateDto, principal.getName());
        // Post-redirect-get: the service's messages travel as flash attributes so they survive the
        // redirect to the GET page.
        responseDto.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_PROFILE_PAGE_NAME;
    }

    @InitBinder("updateProfileDto")
    private void initProfileBinder(WebDataBinder binder) {
        binder.addValidators(profileUpdateDtoValidator);
    }

    public ProfileController(ProfileUpdateDtoValidator profileUpdateDtoValidator, UserAttributesDescriptorService userAttributesDescriptorService, UserProfileService userProfileService, ApplicationSettingsService applicationSettingsService) {
        this.profileUpdateDtoValidator = profileUpdateDtoValidator;
        this.userAttributesDescriptorService = userAttributesDescriptorService;
        this.userProfileService = userProfileService;
        this.applicationSettingsService = applicationSettingsService;
    }
}
