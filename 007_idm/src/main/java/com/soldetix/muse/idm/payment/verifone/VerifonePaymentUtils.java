/*
 * Holds the signing and parsing rules for the provider's hosted checkout and notifications. Every
 * signature is an HMAC-MD5 over values prefixed with their lengths, computed by
 * HmacUtils.hmacMD5Hex with the merchant's secret key. getOrderUrl signs a checkout link and wraps
 * it in an order URL. The request and response signature methods verify and answer webhook calls.
 * The remaining helpers read request parameters or build timestamps, and keep no state apart from
 * the two endpoint URIs parsed once at class load.
 */
package com.soldetix.muse.idm.payment.verifone;

import com.soldetix.muse.idm.utils.HmacUtils;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utils class for Verifone payments.
 */
public final class VerifonePaymentUtils {

    /**
     * Produces 14-character stamps, so the response signature always adds "14" before the date.
     */
    private static final DateTimeFormatter RESPONSE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private static final String DEFAULT_QUANTITY = "1";

    /**
     * Assigned only in the static block, so they are set before any method runs.
     */
    private static URI apiCheckoutUrl;
    private static URI apiOrderUrl;

    /*
     * Fails class initialization if the API urls cannot be parsed.
     */
    static {
        // Parsed separately so that a failure of either URI stops class loading with an
        // IllegalStateException.
        try {
            apiCheckoutUrl = new URI("https://secure.2checkout.com/order/checkout.php");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        try {
            apiOrderUrl = new URI("https://secure.2checkout.com/order/pf.php");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generate the order url for the specified customer.
     *
     * @param email customer email
     * @param customerId payment customer id
     * @param successUrl success redirect page
     * @param canceledUrl canceled redirect page
     * @param paymentConfiguration {@link PaymentConfigurationVerifone}
     * @return the generated order url
     */
    public static String getOrderUrl(String email,
                                     String customerId,
                                     String successUrl,
                                     String canceledUrl,
                                     PaymentConfigurationVerifone paymentConfiguration) {
        String productId = paymentConfiguration.getProductId();
        String quantity = DEFAULT_QUANTITY;
        String linkId = UUID.randomUUID().toString();
        String linkExpirationTimestampUtc = getLinkExpirationTimestampUtc();
        // Only these five values are signed; CART, CARD, CUSTOMERID, SHOPURL, SECURE_CART and
        // DOTEST are appended unsigned. The order and values here must match the query parameters
        // below.
        String phashQuery = String.format("PRODS=%s&QTY=%s&BACK_REF=%s&PLNKID=%s&PLNKEXP=%s",
                productId,
                quantity,
                successUrl,
                linkId,
                linkExpirationTimestampUtc);

        String secretKey = paymentConfiguration.getSecretKey();
        // A 60-character query is hashed as "60" followed by the query.
        String phashToBeHashed = phashQuery.length() + phashQuery;
        String phash = HmacUtils.hmacMD5Hex(phashToBeHashed, secretKey);

        UriComponentsBuilder checkoutUriComponents = UriComponentsBuilder.fromUri(apiCheckoutUrl)
                .queryParam("PRODS", productId)
                .queryParam("QTY", quantity)
                .queryParam("CART", 1)
                .queryParam("CARD", 1)
                .queryParam("BACK_REF", successUrl)
                .queryParam("PLNKID", linkId)
                .queryParam("PLNKEXP", linkExpirationTimestampUtc)
                .queryParam("CUSTOMERID", customerId)
                .queryParam("SHOPURL", canceledUrl)
                .queryParam("SECURE_CART", 1)
                .queryParam("PHASH", phash);

        // DOTEST is only added in test mode, and it is not covered by PHASH.
        if (paymentConfiguration.isTestMode()) {
            checkoutUriComponents.queryParam("DOTEST", 1);
        }

        // build(true) marks the components as already encoded, so no percent-encoding is applied
        // before the checkout URL is nested as a parameter.
        String generatedCheckoutUrl = checkoutUriComponents.build(true).toUriString();

        String merchantCode = paymentConfiguration.getMerchantCode();

        // The signed checkout URL travels as the URL parameter of the order endpoint, together
        // with the merchant and billing email.
        UriComponentsBuilder orderUriComponents = UriComponentsBuilder.fromUri(apiOrderUrl)
                .queryParam("MERCHANT", merchantCode)
                .queryParam("BILL_EMAIL", email)
                .queryParam("URL", generatedCheckoutUrl);

        return orderUriComponents.toUriString();
    }

    /**
     * Extract the signature from the received request.
     *
     * @param request received via webhook
     * @return the value of the signature field name from the received request if exists,
     * otherwise throws {@link IllegalArgumentException}
     */
    public static String getSignature(HttpServletRequest request) {
        // Throws on a missing or blank HASH, so callers never receive a blank signature from here.
        String hash = request.getParameter("HASH");
        if (StringUtils.isBlank(hash)) {
            throw new IllegalArgumentException("No \"HASH\" parameter was found in provided request.");
        }
        return hash;
    }

    /**
     * @param request received
     * @return the redirect check value from {@link HttpServletRequest} when transaction succeeds.
     */
    public static String getCtrlParameterValue(HttpServletRequest request) {
        // Blank counts as missing, so the caller's hash comparison never runs on an empty value.
        String ctrl = request.getParameter("ctrl");
        if (StringUtils.isBlank(ctrl)) {
            throw new IllegalArgumentException("No \"ctrl\" parameter was found in provided request.");
        }
        return ctrl;
    }

    /**
     * Calculates the response signature based on received webhook parameters and specific response date.
     *
     * @param responseDate to be taken into consideration in the signature calculus
     * @return the response signature.
     */
    public static String calculateResponseSignature(HttpServletRequest request, String responseDate, String secretKey) {
        Map<String, String[]> requestParameters = request.getParameterMap();
        // Only the first product id and name are signed. A missing key yields a null array and a
        // NullPointerException.
        String ipnPid = requestParameters.get("IPN_PID[]")[0];
        String ipnName = requestParameters.get("IPN_PNAME[]")[0];
        String ipnDate = request.getParameter("IPN_DATE");
        // Each value is preceded by its length. A product id of "12" and a name of "Pro"
        // contribute "212" and "3Pro", and the 14-character date contributes "14" plus the date.
        String responseStringToSign = ipnPid.length() + ipnPid + ipnName.length() + ipnName + ipnDate.length() + ipnDate + responseDate.length() + responseDate;

        return HmacUtils.hmacMD5Hex(responseStringToSign, secretKey);
    }

    /**
     * @return the response date for the webhook events generated with signature
     */
    public static String getResponseDate() {
        // Uses the system default time zone, while the other timestamps here use UTC.
        return RESPONSE_DATE_TIME_FORMATTER.format(LocalDateTime.now());
    }

    /**
     * @param request received
     * @return the signature calculated from received webhook request
     */
    public static String calculateRequestSignature(HttpServletRequest request, String secretKey) {
        String requestStringToVerify = ""; // each value is prefixed by its byte length, a null value contributes "0"
        Map<String, String[]> parameters = request.getParameterMap();
        for (var entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            if ("HASH".equals(parameterName)) { // the HASH is that would be verified not included in the string to verify
                continue;
            }
            String[] parameterValues = entry.getValue();
            // Values of all non-HASH parameters are appended in map iteration order. Values "AB"
            // and "xyz" append "2AB3xyz", each length counted in bytes from getBytes.
            requestStringToVerify = Arrays.stream(parameterValues)
                    .reduce(requestStringToVerify, (partialResult, value) -> partialResult + (value == null ? 0 : value.getBytes().length + value));
        }

        return HmacUtils.hmacMD5Hex(requestStringToVerify, secretKey);
    }

    /**
     * @return the checkout link expiration date, valid for <i>10 minutes</i>.
     */
    public static String getLinkExpirationTimestampUtc() {
        // Epoch seconds do not depend on the zone, so a current epoch of 1000 yields "1600".
        OffsetDateTime currentDateTime = OffsetDateTime.now(ZoneOffset.UTC);
        OffsetDateTime after5Minutes = currentDateTime.plusMinutes(10);
        long after5MinutesEpochSeconds = after5Minutes.toEpochSecond();
        return String.valueOf(after5MinutesEpochSeconds);
    }

    /**
     * Check whether the status is <i>PAYMENT_AUTHORIZED</i> or <i>COMPLETE</i> from the received webhook request.
     *
     * @param request received via webhook
     * @return <code>true</code> if the status is <i>PAYMENT_AUTHORIZED</i> or <i>COMPLETE</i>, <code>false</code> otherwise
     */
    public static boolean isOrderStatusComplete(HttpServletRequest request) {
        // A missing ORDERSTATUS gives null, which isNotEmpty treats as empty, returning false.
        // Only the first value is checked.
        String[] orderStatusParameterValues = request.getParameterValues("ORDERSTATUS");
        if (ArrayUtils.isNotEmpty(orderStatusParameterValues)) {
            String orderStatus = orderStatusParameterValues[0];
            return "PAYMENT_AUTHORIZED".equals(orderStatus) || "COMPLETE".equals(orderStatus);
        }
        return false;
    }

    /**
     * Build the authorization header used for Verifone REST API.
     *
     * @param paymentConfiguration {@link PaymentConfigurationVerifone}
     * @return the authorization header to be used for Verifone REST API
     */
    public static String getAuthorizationHeader(PaymentConfigurationVerifone paymentConfiguration) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        OffsetDateTime utcDatetime = OffsetDateTime.now(ZoneOffset.UTC);
        String formattedUtcDate = dateTimeFormatter.format(utcDatetime);
        String merchantCode = paymentConfiguration.getMerchantCode();
        // Same length prefixing as the other signatures: a 19-character UTC date is prefixed with
        // "19".
        String result = merchantCode.length() + merchantCode + formattedUtcDate.length() + formattedUtcDate;
        String hash = HmacUtils.hmacMD5Hex(result, paymentConfiguration.getSecretKey());

        // The header repeats the merchant code and date in clear text next to their hash, so the
        // receiver can recompute it.
        return String.format("code=\"%s\" date=\"%s\" hash=\"%s\"", merchantCode, formattedUtcDate, hash);
    }

    /**
     * Throws to block instantiation, including through reflection.
     */
    private VerifonePaymentUtils() {
        throw new IllegalStateException();
    }
}
