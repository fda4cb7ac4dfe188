/*
 * Pulls Stripe-related values out of incoming requests: the signature header for webhooks, the
 * session_id query parameter for the success callback, and priceId from a JSON body. A blank
 * header or parameter raises IllegalArgumentException, which callers turn into error responses.
 */
package com.soldetix.muse.idm.payment.stripe;

import com.soldetix.muse.idm.utils.JSONUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class StripePaymentUtils {

    public static String getSignature(HttpServletRequest request) {
        String stripeSignature = request.getHeader("Stripe-Signature");
        if (StringUtils.isBlank(stripeSignature)) {
            throw new IllegalArgumentException("No Stripe signature was found.");
        }
        return stripeSignature;
    }

    public static String getCheckoutSessionId(HttpServletRequest request) {
        String sessionId = request.getParameter("session_id");
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("No checkout session id was found.");
        }
        return sessionId;
    }

    public static String getPriceId(HttpServletRequest request) throws IOException {
        ObjectMapper objectMapper = JSONUtils.getJsonMapper();

        // Parsing consumes the request reader, so the body cannot be read a second time
        // afterwards.
        JsonNode rootJsonNode = objectMapper.readTree(request.getReader());
        JsonNode priceIdNode = rootJsonNode.get("priceId");
        return priceIdNode.asText();
    }

    /**
     * The throwing private constructor blocks instantiation, even through reflection.
     */
    private StripePaymentUtils() {
        throw new IllegalStateException();
    }
}
