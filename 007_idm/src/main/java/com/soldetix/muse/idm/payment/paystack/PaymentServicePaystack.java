/*
 * Connects the shared payment flow in PaymentServiceBase to Paystack's REST API through the
 * injected RestTemplate, and signs every outbound call with the configured secret key as a bearer
 * token. A checkout starts in createCheckoutSession, which turns the client's plan or one-time
 * request into a transaction initialization and returns Paystack's authorization URL. When the
 * browser comes back, success verifies the transaction by its reference and records the payment.
 * Asynchronous confirmations arrive through webhook, and their body must match an HMAC-SHA512
 * signature keyed with the secret key before any event is acted on. Every public entry point first
 * checks isPaymentDisabled and returns an empty or neutral response when it is set.
 */
package com.soldetix.muse.idm.payment.paystack;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.payment.PaymentConfiguration;
import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.payment.PaymentServiceBase;
import com.soldetix.muse.idm.payment.paystack.model.CreateCheckoutSessionRequest;
import com.soldetix.muse.idm.payment.paystack.model.Customer;
import com.soldetix.muse.idm.payment.paystack.model.InitializeTransactionRequest;
import com.soldetix.muse.idm.payment.paystack.model.InitializeTransactionResponse;
import com.soldetix.muse.idm.payment.paystack.model.VerifyTransactionResponse;
import com.soldetix.muse.idm.payment.utils.PaymentUtils;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.utils.HmacUtils;
import com.soldetix.muse.idm.utils.JSONUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Every public method runs inside a Spring transaction, so persistence done by the base-class
 * helpers during one call shares that transaction.
 */
@Transactional
public class PaymentServicePaystack extends PaymentServiceBase {

    private static final Logger log = LogManager.getLogger(PaymentServicePaystack.class);

    /**
     * Fixed browser-like User-Agent that getDefaultHeaders attaches to every Paystack request.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36";

    private static final String BASE_API_PAYSTACK_URL = "https://api.paystack.co";
    private static final String TRANSACTION_PAYSTACK_URL = BASE_API_PAYSTACK_URL + "/transaction";
    private static final String INITIALIZE_TRANSACTION_PAYSTACK_URL = TRANSACTION_PAYSTACK_URL + "/initialize";
    /**
     * The %s is filled by String.format with the transaction reference taken from the success
     * request.
     */
    private static final String VERIFY_TRANSACTION_PAYSTACK_URL = TRANSACTION_PAYSTACK_URL + "/verify/%s";
    private static final String CUSTOMERS_PAYSTACK_URL = BASE_API_PAYSTACK_URL + "/customer";
    /**
     * The %s is filled with the customer's email in createCustomerIfNotExists, so the email itself
     * is the lookup key in the path.
     */
    private static final String GET_CUSTOMER_PAYSTACK_URL = CUSTOMERS_PAYSTACK_URL + "/%s";

    private final PaymentConfigurationRepository<PaymentConfigurationPaystack> paymentConfigurationRepository;
    private final RestTemplate restTemplate;

    public PaymentServicePaystack(PaymentConfigurationRepository<PaymentConfigurationPaystack> paymentConfigurationRepository,
                                     UserService userService,
                                     RestTemplate restTemplate,
                                     InternationalizationUtils internationalizationUtils) {
        super(userService, internationalizationUtils);
        this.paymentConfigurationRepository = paymentConfigurationRepository;
        this.restTemplate = restTemplate;
    }

    @Override
    public PaymentConfigurationPaystack getPaymentConfiguration() {
        // Each call goes back to the repository, because this class holds no configuration field
        // of its own.
        return paymentConfigurationRepository.load();
    }

    @Override
    public String getLocalPaymentUrl() {
        return "/payment/paystack/";
    }

    @Override
    public ResponseDto<Map<String, String>> setup() {
        // When payments are disabled an empty ResponseDto is returned and the configuration is
        // never loaded.
        if(isPaymentDisabled()) {
            return new ResponseDto<>();
        }
        PaymentConfigurationPaystack paymentConfiguration = getPaymentConfiguration();
        Map<String, String> response = new HashMap<>();
        // Only the public key is exposed to the client; the secret key is used only in outbound
        // headers and in webhook signature checks.
        response.put("publicKey", paymentConfiguration.getPublicKey());
        return new ResponseDto<>(response);
    }

    @Override
    public ResponseEntity<Object> createCheckoutSession(HttpServletRequest request) {
        if(isPaymentDisabled()) {
            return ResponseEntity.badRequest().build();
        }
        try {
            // The payer is always the authenticated user, never an email taken from the request
            // body; a blank email throws and ends in the localized 400 below.
            String email = PaymentUtils.getEmailOfAuthenticatedUser();
            if(StringUtils.isBlank(email)) {
                throw new IllegalStateException("No email was found for authenticated user.");
            }
            log.info("Create checkout session is called for [{}] email.", email);
            PaymentConfigurationPaystack paymentConfiguration = getPaymentConfiguration();
            // Headers come from the configuration already loaded here, so the no-argument overload
            // is not called and the repository is not read a second time.
            HttpHeaders headers = getDefaultHeaders(paymentConfiguration);
            ObjectMapper objectMapper = JSONUtils.getJsonMapper();
            // The request body is read once as JSON; a malformed body throws and is reported as a
            // 400.
            CreateCheckoutSessionRequest createCheckoutSessionRequest = objectMapper.readValue(request.getReader(), CreateCheckoutSessionRequest.class);
            // Picks a configured plan or the one-time amount; if neither applies, setPlanOrAmount
            // throws IllegalArgumentException, which also ends in the 400 below.
            InitializeTransactionRequest initializeTransactionRequest = getInitializeTransactionRequest(email, createCheckoutSessionRequest, paymentConfiguration);
            HttpEntity<InitializeTransactionRequest> initializeTransactionRequestEntity = new HttpEntity<>(initializeTransactionRequest, headers);
            ResponseEntity<InitializeTransactionResponse> initializeTransactionResponseEntity =
                    restTemplate.exchange(INITIALIZE_TRANSACTION_PAYSTACK_URL, HttpMethod.POST, initializeTransactionRequestEntity, InitializeTransactionResponse.class);
            // Missing body, null body and null data each throw, so a successful return always
            // carries a non-null data object.
            if(!initializeTransactionResponseEntity.hasBody()) {
                throw new IllegalStateException("Failed to extract the initialize transaction response.");
            }
            InitializeTransactionResponse initializeTransactionResponse = initializeTransactionResponseEntity.getBody();
            if(Objects.isNull(initializeTransactionResponse)) {
                throw new NullPointerException("No initialize transaction response exctracted.");
            }
            InitializeTransactionResponse.Data initializeTransactionResponseData = initializeTransactionResponse.getData();
            if(Objects.isNull(initializeTransactionResponseData)) {
                throw new NullPointerException("No data object entry found for received initialize transaction response.");
            }
            Map<String, String> response = new HashMap<>();
            String authorizationUrl = initializeTransactionResponseData.getAuthorizationUrl();
            // Only the authorization URL is passed back to the client, under the key
            // authorization_url.
            response.put("authorization_url", authorizationUrl);
            log.info("The [{}] authorization URL was generated for [{}] email.", authorizationUrl, email);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // Any failure is logged with its stack trace, while the client only gets a 400 shaped
            // as {"error":{"message":...}} holding the localized text.
            log.error("Failed to initialize the transaction.", e);
            Map<String, String> messageData = new HashMap<>();
            String message = getLocalizedMessage("payment.paystack.checkout_session_error");
            messageData.put("message", message);
            Map<String, Object> responseData = new HashMap<>();
            responseData.put("error", messageData);
            return ResponseEntity.badRequest().body(responseData);
        }
    }

    @Override
    public ResponseDto<Object> success(HttpServletRequest request) {
        // Created before the disabled check so that the disabled case still returns an empty DTO
        // rather than null.
        ResponseDto<Object> responseDto = new ResponseDto<>();
        if(isPaymentDisabled()) {
            return responseDto;
        }
        try {
            log.info("Checking if transaction was successful...");
            VerifyTransactionResponse verifyTransactionResponse = verifyTransaction(request);
            // The verification result is added before successPayment runs, so if recording the
            // payment fails the client gets both this content and the error message.
            responseDto.addContent(verifyTransactionResponse);
            String customerEmail = verifyTransactionResponse.getCustomerEmail();
            // The email passed on comes from Paystack's verified transaction, not from the
            // logged-in session.
            successPayment(customerEmail, request);
            log.info("The transaction was successfull for [{}] email.", customerEmail);
        } catch (Exception e) {
            log.error("Failed to process the payment.", e);
            String message = getLocalizedMessage("payment.paystack.error_message");
            responseDto.addErrorMessage(message);
        }
        return responseDto;
    }

    @Override
    public ResponseEntity<Object> webhook(HttpServletRequest request) {
        if(isPaymentDisabled()) {
            return ResponseEntity.ok().build();
        }
        try {
            // The raw body is kept as a string because the HMAC must be computed over the exact
            // bytes Paystack signed; re-serializing parsed JSON could change spacing or key order
            // and break the match.
            String requestContent = IOUtils.toString(request.getReader());
            log.info("Received [{}] webhook event request content.", requestContent);
            PaymentConfigurationPaystack paymentConfigurationPaystack = getPaymentConfiguration();
            String paystackSecretKey = paymentConfigurationPaystack.getSecretKey();
            // Hex HMAC-SHA512 of the body keyed with the secret key; it is compared ignoring case,
            // so upper- and lower-case hex digits both match.
            String calculatedSignature = HmacUtils.hmacSHA512Hex(requestContent, paystackSecretKey);
            // A missing or blank X-Paystack-Signature header throws here, and the request is
            // answered with 400.
            String receivedSignature = PaystackPaymentUtils.getSignature(request);
            // On a mismatch the event is only logged and the method still falls through to 200 OK.
            if(StringUtils.equalsIgnoreCase(calculatedSignature, receivedSignature)) {
                ObjectMapper objectMapper = JSONUtils.getJsonMapper();
                JsonNode jsonNodeRoot = objectMapper.readTree(requestContent);

                // JsonNode.get returns null for a missing field, so a body without "event" fails
                // on asText with a NullPointerException and gets a 400.
                JsonNode eventNode = jsonNodeRoot.get("event");
                String event = eventNode.asText();

                if("charge.success".equalsIgnoreCase(event)) {

                    // The email is read from data.customer.email; a missing data or customer node
                    // fails the same way as a missing event.
                    JsonNode dataNode = jsonNodeRoot.get("data");
                    JsonNode customerNode = dataNode.get("customer");
                    JsonNode customerEmailNode = customerNode.get("email");
                    String customerEmail = customerEmailNode.asText();

                    // The expiry comes from the plan interval in the event or from the one-time
                    // configuration; if neither applies the Optional is empty and is passed on as
                    // is.
                    Optional<LocalDate> newExpiryDate = PaystackPaymentUtils.calculateUserAccountExpirationDate(dataNode, paymentConfigurationPaystack);
                    webhookSuccessPayment(customerEmail, newExpiryDate);

                } else if("subscription.disable".equals(event)) {
                    // This branch identifies the customer by customer_code rather than by email,
                    // and webhookExpiredPayment receives that code.
                    JsonNode dataNode = jsonNodeRoot.get("data");
                    JsonNode customerNode = dataNode.get("customer");
                    JsonNode customerCodeNode = customerNode.get("customer_code");
                    String customerCode = customerCodeNode.asText();
                    webhookExpiredPayment(customerCode);
                } else {
                    // Unhandled events are still answered with 200 once the signature has matched.
                    log.warn("Received [{}] event which currently is not handled.", event);
                }
            } else {
                log.error("The [{}] received signature didn't matched the calculated one [{}].", receivedSignature, calculatedSignature);
            }
        } catch (Exception e) {
            log.error("Failed to process the webhook event.", e);
            // Any parse error, missing field or base-class failure yields an empty 400.
            return ResponseEntity.badRequest().build();
        }
        return ResponseEntity.ok().build();
    }

    /**
     * Looks up the Paystack customer by email and returns its customer code. A lookup that fails
     * with a 4xx, or that succeeds without a body, falls through to creating the customer.
     */
    @Override
    protected String createCustomerIfNotExists(String customerEmail) {
        // Built once outside both try blocks and reused for lookup and creation; a failure while
        // loading configuration here propagates unwrapped.
        HttpHeaders defaultHeaders = getDefaultHeaders();
        try {
            String getCustomerUrl = String.format(GET_CUSTOMER_PAYSTACK_URL, customerEmail);
            HttpEntity<Void> getCustomerEntity = new HttpEntity<>(defaultHeaders);
            ResponseEntity<Customer> foundCustomer = restTemplate.exchange(getCustomerUrl, HttpMethod.GET, getCustomerEntity, Customer.class);
            if(foundCustomer.hasBody()) {
                Customer customer = foundCustomer.getBody();
                if(Objects.isNull(customer)) {
                    throw new NullPointerException("No customer found.");
                }
                Customer.Data customerData = customer.getData();
                if(Objects.isNull(customerData)) {
                    throw new NullPointerException("No data found in received customer object.");
                }
                return customerData.getCustomerCode();
            }
        } catch (HttpClientErrorException e) {
            log.debug("Failed to get the customer.", e);
        }
        try {
            // The creation body is the JSON object {"email": customerEmail}, serialized from a
            // single-entry map.
            String userJsonEntity = JSONUtils.getJsonMapper().writeValueAsString(Collections.singletonMap("email", customerEmail));
            HttpEntity<String> createUserEntity = new HttpEntity<>(userJsonEntity, defaultHeaders);
            ResponseEntity<Customer> createdCustomer = restTemplate.exchange(CUSTOMERS_PAYSTACK_URL, HttpMethod.POST, createUserEntity, Customer.class);
            if(!createdCustomer.hasBody()) {
                throw new IllegalStateException("No customer was created.");
            }
            Customer customer = createdCustomer.getBody();
            if(Objects.isNull(customer)) {
                throw new NullPointerException("No customer entity found in created customer.");
            }
            Customer.Data customerData = customer.getData();
            if(Objects.isNull(customerData)) {
                throw new NullPointerException("No data found in created customer object.");
            }
            return customerData.getCustomerCode();
        } catch (Exception e) {
            log.error("Failed to create the customer.", e);
            throw new IllegalStateException(String.format("Failed to create the customer with [%s] email.", customerEmail));
        }
    }

    /**
     * Reads the reference from the callback query parameters, calls Paystack's verify endpoint and
     * returns the parsed response. A missing reference or a body-less reply throws
     * IllegalArgumentException, which success turns into a localized error.
     */
    protected VerifyTransactionResponse verifyTransaction(HttpServletRequest request) {
        String reference = PaystackPaymentUtils.getTransactionReferenceId(request);
        String referenceUri = String.format(VERIFY_TRANSACTION_PAYSTACK_URL, reference);
        HttpHeaders defaultHeaders = getDefaultHeaders();
        HttpEntity<String> verifyTransactionEntity = new HttpEntity<>(defaultHeaders);
        ResponseEntity<VerifyTransactionResponse> responseEntity = restTemplate.exchange(referenceUri, HttpMethod.GET, verifyTransactionEntity, VerifyTransactionResponse.class);
        if(responseEntity.hasBody()) {
            return responseEntity.getBody();
        } else {
            throw new IllegalArgumentException(String.format("The transaction with [%s] reference ID was not found.", reference));
        }
    }

    /**
     * Builds the initialize request with the payer email, the plan or amount, and return URLs
     * under the configured domain; a domain D gives D/success as the callback and D/canceled as
     * the cancel action.
     */
    static InitializeTransactionRequest getInitializeTransactionRequest(String email, CreateCheckoutSessionRequest createCheckoutSessionRequest, PaymentConfigurationPaystack paymentConfiguration) {
        InitializeTransactionRequest initializeTransactionRequest = new InitializeTransactionRequest();
        initializeTransactionRequest.setEmail(email);
        setPlanOrAmount(createCheckoutSessionRequest, paymentConfiguration, initializeTransactionRequest);
        initializeTransactionRequest.setCallbackUrl(paymentConfiguration.getDomain() + "/success");
        initializeTransactionRequest.setCancelActionUrl(paymentConfiguration.getDomain() + "/canceled");
        return initializeTransactionRequest;
    }

    /**
     * A configured plan code always wins, even when one-time payment is also requested. The amount
     * is used only when the client asked for a one-time payment and the configuration defines one;
     * any other combination, including a null or unknown plan code, throws.
     */
    static void setPlanOrAmount(CreateCheckoutSessionRequest createCheckoutSessionRequest, PaymentConfigurationPaystack paymentConfiguration, InitializeTransactionRequest initializeTransactionRequest) {
        String planCode = createCheckoutSessionRequest.getPlanCode();
        if(paymentConfiguration.planExistsByCode(planCode)) {
            initializeTransactionRequest.setPlan(planCode);
        } else if(createCheckoutSessionRequest.isOneTimePayment() && paymentConfiguration.isOneTimePaymentConfigured()) {
            String amount = paymentConfiguration.getOneTimePaymentAmount();
            initializeTransactionRequest.setAmount(amount);
        } else {
            throw new IllegalArgumentException(String.format("Failed to set the plan or the fixed amount with following configurations: [%s] [%s]", createCheckoutSessionRequest, paymentConfiguration));
        }
    }

    /**
     * Convenience overload that loads the configuration itself, used where no configuration is
     * already at hand.
     */
    HttpHeaders getDefaultHeaders() {
        PaymentConfiguration paymentConfiguration = getPaymentConfiguration();
        return getDefaultHeaders(paymentConfiguration);
    }

    HttpHeaders getDefaultHeaders(PaymentConfiguration paymentConfiguration) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.USER_AGENT, USER_AGENT);
        // The secret key authenticates every Paystack call as a bearer token; JSON is declared
        // both as accepted and as sent.
        httpHeaders.setBearerAuth(paymentConfiguration.getSecretKey());
        httpHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        return httpHeaders;
    }
}
