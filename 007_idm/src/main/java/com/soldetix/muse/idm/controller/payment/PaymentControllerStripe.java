/*
 * Serves the common payment flow under /payment/stripe and supplies the Stripe view names that the
 * base class renders and redirects to.
 */
package com.soldetix.muse.idm.controller.payment;

import com.soldetix.muse.idm.payment.PaymentService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/" + PaymentControllerStripe.BASE_PAGE_NAME)
public class PaymentControllerStripe extends PaymentControllerBase {

    /**
     * Changing this value moves every Stripe URL and template lookup at once, because the request
     * mapping and all view names below are built from it.
     */
    static final String BASE_PAGE_NAME = "payment/stripe";

    public static final String INDEX_PAGE_PATH = "/" + BASE_PAGE_NAME + "/";

    /**
     * "payment/stripe/index" is a view name, unlike INDEX_PAGE_PATH, which is a URL with leading
     * and trailing slashes.
     */
    private static final String INDEX_PAGE_NAME = BASE_PAGE_NAME + "/index";
    /**
     * Resolves to "payment/stripe/error", which the base class also uses as
     * "redirect:/payment/stripe/error".
     */
    private static final String ERROR_PAGE_NAME = BASE_PAGE_NAME + "/error";
    private static final String SUCCESS_PAGE_NAME = BASE_PAGE_NAME + "/success";
    private static final String CANCELED_PAGE_NAME = BASE_PAGE_NAME + "/canceled";

    /**
     * Constructs an instance of {@link PaymentControllerStripe} with the specified service.
     *
     * @param paymentService the service used to manage payment Stripe requests
     */
    PaymentControllerStripe(PaymentService paymentService) {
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

}
