/*
 * Jackson maps the verification JSON into these fields and skips unknown properties.
 * hasClientError then sorts the returned error codes, so callers can tell a bad or stale token
 * from other failures.
 */
package com.soldetix.muse.idm.captcha;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Data;

/**
 * The answer of the reCAPTCHA "siteverify" call.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleReCaptchaResponse {

    /** Error codes caused by the client (the response or the site), not by the server. */
    private static final Set<String> CLIENT_ERRORS = Set.of("invalid-input-response", "missing-input-response",
            "timeout-or-duplicate");

    private boolean success;

    @JsonProperty("challenge_ts")
    private String challengeTs;

    private String hostname;

    @JsonProperty("error-codes")
    private String[] errorCodes;

    @JsonIgnore
    public boolean hasClientError() {
        // A reply with no error-codes array counts as having no client error.
        if (errorCodes == null) {
            return false;
        }
        // One match is enough: ["timeout-or-duplicate"] returns true, while codes outside the set
        // fall through to false.
        for (String errorCode : errorCodes) {
            if (CLIENT_ERRORS.contains(errorCode)) {
                return true;
            }
        }
        return false;
    }
}
