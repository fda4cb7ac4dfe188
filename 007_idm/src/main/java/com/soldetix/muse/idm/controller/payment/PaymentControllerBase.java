/*
 * Implements the request handling shared by the provider controllers, passing all payment work to
 * one injected PaymentService and getting view names from four abstract getters that each subclass
 * fills in. The mappings here are relative, so a subclass's class-level prefix such as
 * /payment/stripe turns /success into /payment/stripe/success. The success and cancel handlers ask
 * the service first and render their own view only when it reports no errors; otherwise they
 * redirect to the provider's error route.
 */
package com.soldetix.muse.idm.controller.payment;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.payment.PaymentConfiguration;
import com.soldetix.muse.idm.payment.PaymentService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class PaymentControllerBase implements PaymentController {

    /**
     * Model key under which the index view reads the provider's PaymentConfiguration.
     */
    private static final String PAYMENT_CONFIGURATION_MODEL_ATTRIBUTE_NAME = "paymentConfiguration";

    private final PaymentService paymentService;

    PaymentControllerBase(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    abstract String getIndexPageName();

    /**
     * The error page name serves both as a view name and, after "redirect:/", as a URL, so it must
     * equal the controller prefix plus /error.
     */
    abstract String getErrorPageName();

    abstract String getSuccessPageName();

    abstract String getCanceledPageName();

    @Override
    @GetMapping({ "", "/", "/index" })
    public String paymentPage(Model model) {
        PaymentConfiguration paymentConfiguration = this.paymentService.getPaymentConfiguration();
        model.addAttribute(PAYMENT_CONFIGURATION_MODEL_ATTRIBUTE_NAME, paymentConfiguration);
        return getIndexPageName();
    }

    @Override
    @GetMapping("/error")
    public String errorPage() {
        return getErrorPageName();
    }

    @Override
    @GetMapping("/setup")
    @ResponseBody
    public ResponseEntity<Object> setup() {
        ResponseDto<Map<String, String>> responseDto = this.paymentService.setup();
        if (responseDto.hasContent()) {
            return ResponseEntity.ok(responseDto.getContent());
        }
        // When the service has no content, the result is an empty 204 response rather than a 200
        // with a null body.
        return ResponseEntity.noContent().build();
    }

    @Override
    @PostMapping("/create-checkout-session")
    @ResponseBody
    public ResponseEntity<Object> createCheckoutSession(HttpServletRequest request) {
        return this.paymentService.createCheckoutSession(request);
    }

    @Override
    @GetMapping("/success")
    public String successPage(HttpServletRequest request, Model model, RedirectAttributes redirectAttributes) {
        ResponseDto<Object> response = this.paymentService.success(request);
        if (response.hasErrors()) {
            // Hands the service response to RedirectAttributes so its data outlives the redirect;
            // for Stripe this redirects to /payment/stripe/error.
            response.addAsFlashAttribute(redirectAttributes);
            return "redirect:/" + getErrorPageName();
        }
        model.addAttribute("paymentSession", response.getContent());
        return getSuccessPageName();
    }

    @Override
    @GetMapping("/canceled")
    public String canceledPage(HttpServletRequest request) {
        ResponseDto<Object> response = this.paymentService.canceled(request);
        if (response.hasErrors()) {
            return "redirect:/" + getErrorPageName();
        }
        return getCanceledPageName();
    }

    @Override
    @PostMapping("/webhook")
    @ResponseBody
    public ResponseEntity<Object> webhook(HttpServletRequest request) {
        return this.paymentService.webhook(request);
    }

}
