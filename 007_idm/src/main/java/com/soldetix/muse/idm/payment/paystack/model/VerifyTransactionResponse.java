/*
 * Deserializes the verification answer, keeping the call status and message plus the transaction's
 * status, reference and customer. getCustomerEmail turns these into the payer's e-mail or an
 * error.
 */
package com.soldetix.muse.idm.payment.paystack.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import lombok.Data;

/**
 * Paystack answer of the "verify transaction" call.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyTransactionResponse {
    private boolean status;
    private String message;
    private Data data;

    /**
     * The e-mail of the customer who paid; a transaction in any state but "success" was not paid.
     */
    @JsonIgnore
    public String getCustomerEmail() {
        // Missing data or a missing customer returns null instead of throwing, so callers must
        // handle null.
        if (Objects.isNull(data) || Objects.isNull(data.getCustomer())) {
            return null;
        }
        // Any value other than exactly "success", including a null status, throws with the
        // reference, e.g. "The transaction [abc] was not paid."
        if (!"success".equals(data.getStatus())) {
            throw new IllegalStateException(String.format("The transaction [%s] was not paid.", data.getReference()));
        }
        return data.getCustomer().getEmail();
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String status;
        private String reference;
        private Customer.Data customer;
    }
}
