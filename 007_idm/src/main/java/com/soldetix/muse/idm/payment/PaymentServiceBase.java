/*
 * Shared payment flow for provider services. Subclasses supply the configuration and
 * createCustomerIfNotExists, and this class moves users between payment statuses and saves them
 * through UserService. processPayment marks a user as awaiting payment and stores the provider's
 * customer ID. The success helpers, called by email, by customer ID or from a webhook, mark the
 * user as paid and then log out the current user. webhookExpiredPayment marks an expired user's
 * payment as expired.
 */
package com.soldetix.muse.idm.payment;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.service.UserService;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public abstract class PaymentServiceBase implements PaymentService {
    private static final Logger log = LogManager.getLogger(PaymentServiceBase.class);

    private final UserService userService;
    private final InternationalizationUtils internationalizationUtils;

    protected PaymentServiceBase(UserService userService, InternationalizationUtils internationalizationUtils) {
        this.userService = userService;
        this.internationalizationUtils = internationalizationUtils;
    }

    /**
     * Returns the provider's customer ID for the email, which processPayment stores on the user.
     * If it throws, processPayment returns false before the user is changed.
     */
    protected abstract String createCustomerIfNotExists(String email);

    @Override
    public boolean isEnabled() {
        return getPaymentConfiguration().isEnabled();
    }

    @Override
    public boolean processPayment(User user) {
        // The checks run in order: disabled gives false, a null user gives false, and an awaiting
        // user gives true.
        if (isPaymentDisabled()) {
            return false;
        }

        if (Objects.isNull(user)) {
            return false;
        }

        // A user already awaiting payment counts as in progress, so no second provider customer is
        // created.
        if (user.isPaymentStatusAwait()) {
            return true;
        }

        final String userEmail = user.getEmail();

        try {
            log.info("Process payment started for [{}] user.", userEmail);

            // The customer is created before the status changes. A provider failure therefore
            // leaves the user untouched.
            final String cutomerId = createCustomerIfNotExists(userEmail);

            user.setAwaitPaymentStatus();
            user.setPaymentCustomerId(cutomerId);

            userService.save(user);

            // Runs only after the save succeeds, passing SecurityUtils the new customer ID.
            SecurityUtils.processUserPayment(cutomerId);

            log.info("Process payment finished for [{}] user.", userEmail);
            return true;
        } catch (Exception e) {
            log.error("Failed to process the payment for [{}] email.", userEmail, e);
            return false;
        }
    }

    @Override
    public ResponseDto<Object> canceled(HttpServletRequest request) {
        log.info("The [{}] user canceled his payment.", SecurityUtils.getEmailOfAuthenticatedUser());

        return new ResponseDto<>();
    }

    protected final String getLocalizedMessage(String code) {
        return internationalizationUtils.getMessage(code);
    }

    protected void successPayment(String email, HttpServletRequest request) {
        log.info("Payment was successful for [{}] customer email.", email);

        // A user that is not found is passed on as null. processSuccessPayment then skips the save
        // but still logs out.
        final User foundUserByEmail = userService.findByEmail(email);

        processSuccessPayment(foundUserByEmail, request);
    }

    protected void successPaymentByCustomerId(String customerId, HttpServletRequest request) {
        log.info("Payment was successful for [{}] customer ID.", customerId);

        final User foundUserByPaymentCustomerId = userService.findUserByPaymentCustomerId(customerId);

        processSuccessPayment(foundUserByPaymentCustomerId, request);
    }

    /**
     * Sets the expiry date only when one is given. An unknown email changes nothing and, unlike
     * the other success helpers, does not log out.
     */
    protected void webhookSuccessPayment(String customerEmail, Optional<LocalDate> expiryDate) {
        log.info("Webhook - The payment was successful for [{}] customer email with [{}] expiry date.",
                customerEmail, expiryDate);

        final User foundUserByEmail = userService.findByEmail(customerEmail);

        if (Objects.nonNull(foundUserByEmail)) {
            expiryDate.ifPresent(foundUserByEmail::setExpiryAt);

            processSuccessPayment(foundUserByEmail, null);
        }
    }

    /**
     * The finally block runs logout even when save throws. Webhook calls pass a null request.
     */
    private void processSuccessPayment(User user, HttpServletRequest request) {
        try {
            if (Objects.nonNull(user)) {

                user.setPaidPaymentStatus();

                userService.save(user);
            }
        } finally {
            // log out the current user once the payment was handled.
            SecurityUtils.logoutCurrentUser(request);
        }
    }

    protected void webhookSuccessPayment(String customerEmail) {
        webhookSuccessPayment(customerEmail, Optional.empty());
    }

    protected void webhookExpiredPayment(String customerId) {
        log.info("Webhook - The subscription was expired/disabled for [{}] customer ID.", customerId);

        final User user = userService.findUserByPaymentCustomerId(customerId);

        log.info("The user with email [{}] was found for [{}] customer ID.", user, customerId);

        // The status becomes expired only when the user's own isExpired check agrees. Otherwise
        // nothing is saved.
        if ((Objects.nonNull(user)) && user.isExpired()) {
            user.setExpiredPaymentStatus();

            userService.save(user);

            log.info("Webhook - The payment status was set to expired for [{}] customer ID.", customerId);
        }
    }

    protected boolean isPaymentDisabled() {
        return !isEnabled();
    }
}
