/*
 * Plugs the Verifone templates into the shared payment handlers under /payment/verifone and,
 * unlike the other provider controllers shown, also accepts the webhook by GET. Both verbs end in
 * the same PaymentService.webhook call.
 */
package com.soldetix.muse.idm.controller.payment;

import com.soldetix.muse.idm.payment.PaymentService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/" + PaymentControllerVerifone.BASE_PAGE_NAME)
public class PaymentControllerVerifone extends PaymentControllerBase {

    /**
     * Shared prefix for the request mapping and the Verifone template folder; the view constants
     * below append to it.
     */
    static final String BASE_PAGE_NAME = "payment/verifone";

    public static final String INDEX_PAGE_PATH = "/" + BASE_PAGE_NAME + "/";

    private static final String INDEX_PAGE_NAME = BASE_PAGE_NAME + "/index";
    /**
     * Yields "payment/verifone/error", which is also the redirect target the base class builds
     * when the service reports errors.
     */
    private static final String ERROR_PAGE_NAME = BASE_PAGE_NAME + "/error";
    private static final String SUCCESS_PAGE_NAME = BASE_PAGE_NAME + "/success";
    private static final String CANCELED_PAGE_NAME = BASE_PAGE_NAME + "/canceled";

    /**
     * Constructs an instance of {@link PaymentControllerVerifone} with the specified service.
     *
     * @param paymentService the service used to manage payment Verifone requests
     */
    PaymentControllerVerifone(PaymentService paymentService) {
        super(paymentService);
    }

    @Override
    String getIndexPageName() {
        return INDEX_PAGE_NAME;
    }

    @Override
    String getErrorPageName() {
        return ERROR_PAGE_NAME;
    }

    @Override
    String getSuccessPageName() {
        return SUCCESS_PAGE_NAME;
    }

    @Override
    String getCanceledPageName() {
        return CANCELED_PAGE_NAME;
    }

    // GET variant of the webhook endpoint, handled like the POST one
    @GetMapping("/webhook")
    @ResponseBody
    public ResponseEntity<Object> webhookGet(HttpServletRequest request) {
        // Reuses the inherited POST handler, so GET and POST requests to /payment/verifone/webhook
        // reach the service with the same request.
        return super.webhook(request);
    }

}
