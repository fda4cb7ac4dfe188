/*
 * Holds the checkout request a client sends as JSON: whether the payment is one-time and which
 * plan code to use. Jackson fills it through the annotated setters.
 */
package com.soldetix.muse.idm.payment.paystack.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateCheckoutSessionRequest {

    /**
     * Jackson would name a boolean read through isOneTimePayment() "oneTimePayment", so the
     * explicit name here and on the setter keeps the JSON key "isOneTimePayment".
     */
    @JsonProperty("isOneTimePayment")
    private boolean isOneTimePayment;

    @JsonProperty("planCode")
    private String planCode;

    public boolean isOneTimePayment() {
        return isOneTimePayment;
    }

    public String getPlanCode() {
        return planCode;
    }

    @JsonProperty("isOneTimePayment")
    public void setOneTimePayment(boolean isOneTimePayment) {
        this.isOneTimePayment = isOneTimePayment;
    }

    @JsonProperty("planCode")
    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }
}
