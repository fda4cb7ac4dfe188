/*
 * Runs Stripe subscription checkout for the authenticated user and handles Stripe webhooks, on top
 * of the shared flow in PaymentServiceBase. The constructor sets the JVM-wide Stripe.apiKey from
 * the loaded configuration, and every later Session and Customer call relies on it. A client calls
 * setup to get the public key and price id, then createCheckoutSession to get a session id. Stripe
 * then redirects to the success URL carrying that id, and success fetches the session again to
 * confirm ownership and payment. Webhooks separately report paid invoices and expiring
 * subscription schedules.
 */
package com.soldetix.muse.idm.payment.stripe;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.payment.PaymentConfiguration;
import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.payment.PaymentServiceBase;
import com.soldetix.muse.idm.payment.utils.PaymentUtils;
import com.soldetix.muse.idm.service.UserService;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.Invoice;
import com.stripe.model.StripeObject;
import com.stripe.model.SubscriptionSchedule;
import com.stripe.model.checkout.Session;
import com.stripe.net.Webhook;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.CustomerListParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method gets a transaction when the instance is called through a Spring proxy. This
 * covers the base-class updates made from success and webhook.
 */
@Transactional
public class PaymentServiceStripe extends PaymentServiceBase {

    private static final Logger log = LogManager.getLogger(PaymentServiceStripe.class);

    /**
     * Each getPaymentConfiguration call calls load again. Only the API key is read once, in the
     * constructor.
     */
    private final PaymentConfigurationRepository<PaymentConfigurationStripe> paymentConfigurationRepository;

    public PaymentServiceStripe(PaymentConfigurationRepository<PaymentConfigurationStripe> paymentConfigurationRepository,
                                UserService userService, InternationalizationUtils internationalizationUtils) {
        super(userService, internationalizationUtils);
        this.paymentConfigurationRepository = paymentConfigurationRepository;

        // Configure the Stripe API key access
        PaymentConfiguration paymentConfiguration = paymentConfigurationRepository.load();
        // Stripe.apiKey is a static library field, so the last instance constructed sets the key
        // for all Stripe calls in the JVM.
        Stripe.apiKey = paymentConfiguration.getSecretKey();
    }

    @Override
    public PaymentConfigurationStripe getPaymentConfiguration() {
        return paymentConfigurationRepository.load();
    }

    @Override
    public String getLocalPaymentUrl() {
        return "/payment/stripe/";
    }

    @Override
    public ResponseDto<Map<String, String>> setup() {
        ResponseDto<Map<String, String>> responseDto = new ResponseDto<>();
        // Disabled payments give an empty ResponseDto here. createCheckoutSession and webhook
        // answer 400 in the same case.
        if (isPaymentDisabled()) {
            return responseDto;
        }

        PaymentConfigurationStripe paymentConfiguration = getPaymentConfiguration();

        Map<String, String> response = new HashMap<>();
        // Only the public key and price id go to the client. The secret key and webhook key stay
        // on the server.
        response.put("publicKey", paymentConfiguration.getPublicKey());
        response.put("priceId", paymentConfiguration.getPriceId());
        responseDto.addContent(response);

        return responseDto;
    }

    @Override
    public ResponseEntity<Object> createCheckoutSession(HttpServletRequest request) {
        if (isPaymentDisabled()) {
            return ResponseEntity.badRequest().build();
        }

        try {
            // Extract from payload the price id
            String priceId = StripePaymentUtils.getPriceId(request);
            log.info("Generate session ID for [{}] price ID.", priceId);

            // Each checkout is for exactly one unit of the given price.
            SessionCreateParams.LineItem lineItem = new SessionCreateParams.LineItem.Builder()
                    .setQuantity(1L)
                    // Provide the exact Price ID (for example, pr_1234) from the Stripe Dashboard
                    .setPrice(priceId)
                    .build();

            // The customer id comes from the authenticated user. A blank id throws
            // IllegalStateException, which the catch turns into the same 400 error body as a
            // Stripe failure.
            String customerId = PaymentUtils.getPaymentCustomerIdOfAuthenticatedUser();
            if (StringUtils.isBlank(customerId)) {
                throw new IllegalStateException("No customer id was found for authenticated user.");
            }

            // Stripe replaces {CHECKOUT_SESSION_ID} on redirect. With domain D, the browser lands
            // on D/success?session_id=<id>, which success reads back through
            // StripePaymentUtils.getCheckoutSessionId.
            PaymentConfigurationStripe paymentConfiguration = getPaymentConfiguration();

            // Payment mechanism for handling subscriptions
            SessionCreateParams sessionCreateParams = new SessionCreateParams.Builder()
                    .setSuccessUrl(paymentConfiguration.getDomain() + "/success?session_id={CHECKOUT_SESSION_ID}")
                    .setCancelUrl(paymentConfiguration.getDomain() + "/canceled")
                    .addPaymentMethodType(SessionCreateParams.PaymentMethodType.CARD)
                    .setMode(SessionCreateParams.Mode.SUBSCRIPTION)
                    .setCustomer(customerId)
                    .addLineItem(lineItem)
                    .build();

            // This is a network call to Stripe, and a StripeException from it is caught below like
            // any other failure.
            Session session = Session.create(sessionCreateParams);

            Map<String, String> response = new HashMap<>();
            // On success the body is {"session_id": id} with status 200.
            response.put("session_id", session.getId());
            log.info("The [{}] session ID was generated for [{}] customer.", session.getId(), customerId);

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Failed to create the checkout session.", e);

            // Send error to client side
            Map<String, String> messageData = new HashMap<>();
            String message = getLocalizedMessage("payment.stripe.checkout_session_error");
            messageData.put("message", message);

            Map<String, Object> responseData = new HashMap<>();
            responseData.put("error", messageData);

            // Error body shape: {"error": {"message": text}} with status 400.
            return ResponseEntity.badRequest().body(responseData);
        }
    }

    @Override
    public ResponseDto<Object> success(HttpServletRequest request) {
        ResponseDto<Object> responseDto = new ResponseDto<>();
        if (isPaymentDisabled()) {
            return responseDto;
        }

        log.info("Check if payment was successful.");
        try {
            // A missing session_id throws IllegalArgumentException. It is not caught here, since
            // only StripeException is handled, so it reaches the caller.
            Session session = getCheckoutSession(request);

            String customerId = session.getCustomer();
            String authenticatedCustomerId = PaymentUtils.getPaymentCustomerIdOfAuthenticatedUser();
            // Any of three conditions rejects the session: it has no customer, its customer
            // differs from the authenticated user's, or its status is neither paid nor
            // no_payment_required. For example, a session of customer A opened by a user whose
            // customer id is B gets only the error message and no content.
            if (StringUtils.isBlank(customerId) || !customerId.equals(authenticatedCustomerId)
                    || !isCheckoutSessionPaid(session)) {
                log.warn("The [{}] checkout session is not paid or does not belong to the authenticated user.",
                        session.getId());
                String message = getLocalizedMessage("payment.stripe.error_message");
                responseDto.addErrorMessage(message);
                return responseDto;
            }

            // The base-class update runs only after every check above has passed.
            responseDto.addContent(session);
            log.info("The payment was successful for [{}] customer.", customerId);

            // Update customer about the changes
            successPaymentByCustomerId(customerId, request);
        } catch (StripeException e) {
            log.error("Failed to process the payment.", e);
            String message = getLocalizedMessage("payment.stripe.error_message");
            responseDto.addErrorMessage(message);
        }

        return responseDto;
    }

    @Override
    public ResponseEntity<Object> webhook(HttpServletRequest request) {
        if (isPaymentDisabled()) {
            return ResponseEntity.badRequest().build();
        }

        try {
            // The body is read as raw text, because Stripe's signature is checked against the
            // exact payload it sent.
            String payload = IOUtils.toString(request.getReader());
            log.info("Webhook called with [{}] request.", payload);

            // Extract the stripe signature
            String stripeSignature = StripePaymentUtils.getSignature(request);

            // constructEvent throws when the signature does not match webhookKey. The outer catch
            // turns that into a 400 with no body.
            PaymentConfigurationStripe paymentConfiguration = getPaymentConfiguration();
            String webhookKey = paymentConfiguration.getWebhookKey();

            // Construct from request data the Stripe event
            Event event = Webhook.constructEvent(payload, stripeSignature, webhookKey);
            String eventType = event.getType();

            log.info("Extracted event type of webhook is [{}].", eventType);

            EventDataObjectDeserializer dataObjectDeserializer = event.getDataObjectDeserializer();
            Optional<StripeObject> stripeObjectOptional = dataObjectDeserializer.getObject();
            // Manage expired API version for subscription on platform
            if (!stripeObjectOptional.isPresent()) {
                // Without a deserialized object the casts below are impossible, so the event is
                // refused.
                return ResponseEntity.badRequest().build();
            }

            StripeObject stripeObject = stripeObjectOptional.get();
            // Check type of event from webhook
            switch (eventType) {
                // The cast must match the event type: invoice events carry an Invoice, and
                // subscription_schedule events carry a SubscriptionSchedule. A mismatch throws
                // ClassCastException, which ends as a 400.
                case "invoice.paid" -> {
                    // Interact with the associated object
                    Invoice invoice = (Invoice) stripeObject;
                    // Get the customer email
                    String customerEmail = invoice.getCustomerEmail();
                    // Paid invoices identify the user by email, while expiring schedules below
                    // identify them by Stripe customer id.
                    webhookSuccessPayment(customerEmail);
                }
                case "subscription_schedule.expiring" -> {
                    // Interact with the associated object
                    SubscriptionSchedule subscription = (SubscriptionSchedule) stripeObject;
                    // Get the customer id
                    String customerId = subscription.getCustomer();
                    // Apply suitable action for expired subscription
                    webhookExpiredPayment(customerId);
                }
                // Any other event type is refused with 400 instead of being acknowledged.
                default -> {
                    log.warn("The [{}] event type is not supported.", eventType);
                    return ResponseEntity.badRequest().build();
                }
            }
        } catch (Exception e) {
            // Every failure, including a bad signature, an unreadable body or a failed cast, maps
            // to the same empty 400.
            return ResponseEntity.badRequest().build();
        }

        // Acknowledge the webhook call
        return ResponseEntity.ok().build();
    }

    /**
     * Looks up Stripe customers by email and returns the id of the first one listed. With no
     * match, it creates a customer whose name and email are both the given email. When two
     * customers share an email, whichever Stripe lists first wins.
     */
    @Override
    protected String createCustomerIfNotExists(String customerEmail) {
        log.info("Creating user [{}] if not exists.", customerEmail);

        // Search about the customer using email
        try {
            CustomerListParams customerListParams = CustomerListParams.builder()
                .setEmail(customerEmail)
                .build();
            // Memory fetchable customer list
            CustomerCollection customers = Customer.list(customerListParams);

            // Customer was found
            if (Objects.nonNull(customers) && CollectionUtils.isNotEmpty(customers.getData())) {
                // Keep the customer id from payment system
                Customer customer = customers.getData().get(0);
                return customer.getId();
            } else {
                // Create the customer for payments
                CustomerCreateParams customerCreateParams = CustomerCreateParams.builder()
                    .setEmail(customerEmail)
                    .setName(customerEmail)
                    .build();
                Customer createdCustomer = Customer.create(customerCreateParams);
                return createdCustomer.getId();
            }
        } catch (StripeException e) {
            // The method declares no checked exceptions, so StripeException is wrapped in an
            // unchecked IllegalStateException for the caller.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Executes a call to the payment mechanism API to get information
     * about the check out session based on the session identifier provided as request parameter.
     *
     * @param request the check out session identifier request parameter
     * @return the check out session information
     * @throws StripeException if any failure occurs during the get check out session request
     */
    protected Session getCheckoutSession(HttpServletRequest request) throws StripeException {
        // Find checkout session id
        String sessionId = StripePaymentUtils.getCheckoutSessionId(request);
        // This fetches the session's current state from Stripe, so the payment status comes from
        // Stripe and not from the request.
        return Session.retrieve(sessionId);
    }

    /**
     * Only the two listed statuses count as paid. Any other value, such as "unpaid" or null,
     * returns false.
     */
    private static boolean isCheckoutSessionPaid(Session session) {
        String paymentStatus = session.getPaymentStatus();
        return "paid".equals(paymentStatus) || "no_payment_required".equals(paymentStatus);
    }
}
