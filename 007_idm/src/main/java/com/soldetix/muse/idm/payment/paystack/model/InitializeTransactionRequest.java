/*
 * Request body serialized by Jackson; null fields are left out, and extra values travel in the
 * metadata map.
 */
package com.soldetix.muse.idm.payment.paystack.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Body of the Paystack "initialize transaction" call.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InitializeTransactionRequest {
    private String email;
    private String amount;
    private String plan;
    @JsonProperty("callback_url")
    private String callbackUrl;
    /**
     * Starts empty, so it is written as {} even when nothing is added; NON_NULL does not drop
     * empty maps.
     */
    private Map<String, Object> metadata = new HashMap<>();

    /**
     * Has no backing field: it stores the URL in metadata under cancel_action, and a later call
     * replaces the earlier value.
     */
    public void setCancelActionUrl(String cancelActionUrl) {
        this.metadata.put("cancel_action", cancelActionUrl);
    }
}
