/*
 * Jackson keeps only data.authorization_url from the answer and ignores every other property.
 */
package com.soldetix.muse.idm.payment.paystack.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Paystack answer of the "initialize transaction" call.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitializeTransactionResponse {
    private Data data;

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        /**
         * Stays null when the answer has no data or no authorization_url.
         */
        @JsonProperty("authorization_url")
        private String authorizationUrl;
    }
}
