package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.captcha.CaptchaService;
import com.soldetix.muse.idm.dto.ContactUsDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.service.ContactUsService;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for contact us page
 * <p>
 */
@Controller
@RequestMapping(value = ContactUsController.CONTACT_US_PAGE_NAME)
@RequiredArgsConstructor
public class ContactUsController {

	public static final String CONTACT_US_PAGE_NAME = "/contact-us";

	private final ContactUsService contactUsService;
	private final CaptchaService captchaService;
	private final InternationalizationUtils internationalizationUtils;

	/**
	 * Displays the contact us page
	 *
	 * @param model the model view
	 * @return contact us page
	 */
	@GetMapping
	public String contact(Model model) {
		model.addAttribute("contactUsDto", new ContactUsDto());
		return CONTACT_US_PAGE_NAME;
	}

	/**
	 * Sends a contact us email with the content of {@link ContactUsDto}
	 *
	 * @param contactUsDto       the contact us email dto
	 * @param bindingResult      the dto binding result
	 * @param request            the HTTP servlet request
	 * @param redirectAttributes the redirect attributes
	 * @param model              the model view
	 * @return the contact us page with feedback message
	 */
	@PostMapping
	public String contact(@ModelAttribute("contactUsDto") @Valid ContactUsDto contactUsDto, BindingResult bindingResult,
						  HttpServletRequest request, RedirectAttributes redirectAttributes, Model model) {
		// Validation errors re-render the form directly, with no redirect, so the binding errors
		// and the entered values stay in the model.
		if (bindingResult.hasErrors()) {
			return CONTACT_US_PAGE_NAME;
		}
		// The captcha is checked only after field validation passes. Any exception it throws is
		// shown as "captchaError", and the email is not sent.
		try {
			captchaService.validate(request);
		} catch (Exception e) {
			model.addAttribute("captchaError", e.getMessage());
			return CONTACT_US_PAGE_NAME;
		}
		contactUsService.sendContactUsEmail(contactUsDto);

		// The success message travels as a flash attribute so it survives the redirect.
		// Redirecting after the POST keeps a browser refresh from sending the email again.
		ResponseDto<Object> responseDto = new ResponseDto<>();
		responseDto.addSuccessMessage(internationalizationUtils.getMessage("contact_us.message_successfully_sent"));
		responseDto.addAsFlashAttribute(redirectAttributes);

		return "redirect:" + CONTACT_US_PAGE_NAME;
	}
}
