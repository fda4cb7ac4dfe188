/*
 * Jackson maps the response envelope onto a nested Data object holding the customer's id, e-mail
 * and code, and ignores other fields at both levels.
 */
package com.soldetix.muse.idm.payment.paystack.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Paystack answer of the customer fetch and create calls.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
    private Data data;

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private Long id;
        private String email;
        /**
         * Read from the snake_case customer_code property.
         */
        @JsonProperty("customer_code")
        private String customerCode;
    }
}
