/*
 * Declares the handlers each payment provider's controller exposes: pages for the payment form,
 * error, success and cancellation, plus JSON endpoints for setup, checkout session creation and
 * provider webhooks.
 */
package com.soldetix.muse.idm.controller.payment;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public interface PaymentController {

    String paymentPage(Model model);

    String errorPage();

    ResponseEntity<Object> setup();

    ResponseEntity<Object> createCheckoutSession(HttpServletRequest request);

    String successPage(HttpServletRequest request, Model model, RedirectAttributes redirectAttributes);

    String canceledPage(HttpServletRequest request);

    ResponseEntity<Object> webhook(HttpServletRequest request);

}
