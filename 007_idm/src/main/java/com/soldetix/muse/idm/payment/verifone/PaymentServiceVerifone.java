/*
 * Drives the checkout flow against the provider in three stages. First, createCheckoutSession
 * builds a signed order URL for the logged-in user. Second, success checks the ctrl hash the
 * provider appends on redirect before marking the user as paid. Third, webhook authenticates
 * server-to-server notifications by HMAC and marks the matching customer as paid. Every stage
 * reloads the configuration and returns early when isPaymentDisabled is true. Checks for the
 * user's email and customer id throw inside try blocks, and each catch turns the error into a
 * localized error response rather than letting it propagate.
 */
package com.soldetix.muse.idm.payment.verifone;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.payment.PaymentConfiguration;
import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.payment.PaymentServiceBase;
import com.soldetix.muse.idm.payment.utils.PaymentUtils;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.utils.HmacUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service used for payments management with Verifone Payment Provider.
 */
@Transactional
public class PaymentServiceVerifone extends PaymentServiceBase {

    private static final Logger log = LogManager.getLogger(PaymentServiceVerifone.class);

    private final PaymentConfigurationRepository<PaymentConfigurationVerifone> paymentConfigurationRepository;

    public PaymentServiceVerifone(PaymentConfigurationRepository<PaymentConfigurationVerifone> paymentConfigurationRepository,
                                  UserService userService,
                                  InternationalizationUtils internationalizationUtils) {
        super(userService, internationalizationUtils);
        this.paymentConfigurationRepository = paymentConfigurationRepository;
    }

    @Override
    public PaymentConfigurationVerifone getPaymentConfiguration() {
        // Reloaded from the repository on each call, so a change to the configuration source takes
        // effect on the next request.
        return paymentConfigurationRepository.load();
    }

    @Override
    public String getLocalPaymentUrl() {
        return "/payment/verifone/";
    }

    @Override
    public ResponseDto<Map<String, String>> setup() {
        // When payments are disabled, the client gets an empty DTO rather than an error.
        if (isPaymentDisabled()) {
            return new ResponseDto<>();
        }
        PaymentConfigurationVerifone paymentConfiguration = getPaymentConfiguration();
        Map<String, String> response = new HashMap<>();
        // Only public identifiers go to the client; the secret key stays on the server for
        // signing.
        response.put("merchantCode", paymentConfiguration.getMerchantCode());
        response.put("productId", paymentConfiguration.getProductId());
        response.put("domain", paymentConfiguration.getDomain());
        return new ResponseDto<>(response);
    }

    @Override
    public ResponseEntity<Object> createCheckoutSession(HttpServletRequest request) {
        if (isPaymentDisabled()) {
            return ResponseEntity.badRequest().build();
        }
        try {
            String email = PaymentUtils.getEmailOfAuthenticatedUser();
            log.info("Create checkout session for [{}] user.", email);
            // This throw and the one below for the customer id are caught below, so a missing
            // value ends in the localized 400 response.
            if (StringUtils.isBlank(email)) {
                throw new IllegalStateException("No email was found for authenticated user.");
            }

            var customerId = PaymentUtils.getPaymentCustomerIdOfAuthenticatedUser();
            if (StringUtils.isBlank(customerId)) {
                throw new IllegalStateException("No payment customer id was found for authenticated user.");
            }

            PaymentConfigurationVerifone paymentConfiguration = getPaymentConfiguration();
            String successUrl = getSuccessRedirectUrl(paymentConfiguration);
            String canceledUrl = getCanceledRedirectUrl(paymentConfiguration);
            // The success URL is both the provider's BACK_REF and the value whose hash
            // verifyTransaction later expects in ctrl, so the two must stay built by the same
            // method.
            String orderUrl = VerifonePaymentUtils.getOrderUrl(email, customerId, successUrl, canceledUrl, paymentConfiguration);

            log.info("Checkout session was created with [{}] order url.", orderUrl);
            Map<String, String> response = new HashMap<>();
            response.put("order_url", orderUrl);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Any failure, including the validation throws above, produces a 400 whose body is
            // shaped as error.message.
            log.error("Failed to initialize the transaction.", e);
            Map<String, String> messageData = new HashMap<>();
            String message = getLocalizedMessage("payment.verifone.checkout_session_error");
            messageData.put("message", message);
            Map<String, Object> responseData = new HashMap<>();
            responseData.put("error", messageData);
            return ResponseEntity.badRequest().body(responseData);
        }
    }

    @Override
    public ResponseDto<Object> success(HttpServletRequest request) {
        var responseDto = new ResponseDto<>();
        if (isPaymentDisabled()) {
            return responseDto;
        }
        try {
            log.info("Check if transaction was successful.");

            // An empty result means the ctrl hash did not match. This throws so the payment is
            // never recorded and the catch adds the localized error.
            String verifyTransactionResponse = verifyTransaction(request).orElseThrow(() -> new IllegalArgumentException("Failed to verify the transaction authenticity."));

            // The matched hash is returned to the caller as content, before the user lookup, so it
            // is present even if the later steps fail.
            responseDto.addContent(verifyTransactionResponse);

            String customerEmail = PaymentUtils.getEmailOfAuthenticatedUser();
            if (StringUtils.isBlank(customerEmail)) {
                throw new IllegalStateException("The transaction was successfully, but no authenticated user found to update the payment status.");
            }

            log.info("The transaction was successful for [{}] user.", customerEmail);

            // Runs only after the hash check and the email check both pass.
            successPayment(customerEmail, request);
        } catch (Exception e) {
            log.error("Failed to process the payment.", e);
            String message = getLocalizedMessage("payment.verifone.error_message");
            responseDto.addErrorMessage(message);
        }
        return responseDto;
    }

    @Override
    public ResponseEntity<Object> webhook(HttpServletRequest request) {
        if (isPaymentDisabled()) {
            // Answers with status 200 and a plain text body here and in the catch below; only the
            // success path returns the signed acknowledgement.
            return ResponseEntity.ok("Bad request!");
        }
        log.info("Webhook called.");
        try {
            String receivedSignature = VerifonePaymentUtils.getSignature(request);
            if (StringUtils.isBlank(receivedSignature)) {
                throw new IllegalArgumentException("No signature was found in received webhook request.");
            }

            PaymentConfiguration paymentConfiguration = getPaymentConfiguration();
            String secretKey = paymentConfiguration.getSecretKey();
            // Recomputed over every request parameter except HASH, with the configured secret key.
            String calculatedSignature = VerifonePaymentUtils.calculateRequestSignature(request, secretKey);

            String responseDate = VerifonePaymentUtils.getResponseDate();
            // Computed before verification, but used only if the signatures match.
            String responseSignature = VerifonePaymentUtils.calculateResponseSignature(request, responseDate, secretKey);

            // Rejects when the computed signature is null or differs from the received HASH.
            if (!Objects.nonNull(calculatedSignature) || !Objects.equals(calculatedSignature, receivedSignature)) {
                throw new IllegalArgumentException("Invalid webhook request received.");
            }

            // Exceptions inside this call are caught and logged there, so the signed
            // acknowledgement is still sent even if updating the user fails.
            handleInstantPaymentNotification(request);

            // The acknowledgement echoes the response date and its signature, so the provider can
            // check the reply.
            String response = "<EPAYMENT>" + responseDate + "|" + responseSignature + "</EPAYMENT>";
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Failed to process received webhook event.", e);
            return ResponseEntity.ok("Bad request!");
        }
    }

    void handleInstantPaymentNotification(HttpServletRequest request) {
        try {
            log.info("Handle instant payment notification called.");
            boolean isOrderStatusComplete = VerifonePaymentUtils.isOrderStatusComplete(request);
            if (isOrderStatusComplete) {
                // Takes the first value only. If the parameter is absent, getParameterValues
                // returns null; the resulting exception is caught below and the notification is
                // ignored.
                String customerId = request.getParameterValues("EXTERNAL_CUSTOMER_REFERENCE")[0];
                if (StringUtils.isNotBlank(customerId)) {
                    log.info("The payment was successful for [{}] customer.", customerId);
                    successPaymentByCustomerId(customerId, request);
                }
            }
        } catch (Exception e) {
            log.error("Failed to handle the Instant Payment Notification request.", e);
        }
    }

    @Override
    protected String createCustomerIfNotExists(String customerEmail) {
        // No customer is created at the provider; the email itself serves as the returned
        // identifier.
        return customerEmail;
    }

    /**
     * @return the hash of the success redirect url if it matches the received <i>ctrl</i> parameter, empty otherwise.
     */
    protected Optional<String> verifyTransaction(HttpServletRequest request) {
        // Throws if ctrl is blank, which success catches and reports as a payment error.
        String ctrlParameterValue = VerifonePaymentUtils.getCtrlParameterValue(request);
        PaymentConfiguration paymentConfiguration = getPaymentConfiguration();
        String successRedirectUrl = getSuccessRedirectUrl(paymentConfiguration);
        // The URL is prefixed with its length before hashing, so a 25-character success URL is
        // hashed as "25" followed by the URL.
        String successUrlToBeHashed = successRedirectUrl.length() + successRedirectUrl;
        String successRedirectUrlHash = HmacUtils.hmacMD5Hex(successUrlToBeHashed, paymentConfiguration.getSecretKey());
        // Objects.equals gives a plain string comparison.
        if (Objects.equals(ctrlParameterValue, successRedirectUrlHash)) {
            return Optional.of(successRedirectUrlHash);
        }
        return Optional.empty();
    }

    String getSuccessRedirectUrl(PaymentConfiguration paymentConfiguration) {
        // Appends "/success" to the configured domain, so changing the domain changes both the
        // BACK_REF sent and the hash expected.
        return paymentConfiguration.getDomain() + "/success";
    }

    String getCanceledRedirectUrl(PaymentConfiguration paymentConfiguration) {
        return paymentConfiguration.getDomain() + "/canceled";
    }
}
