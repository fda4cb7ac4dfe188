/*
 * Holds the parsed rules of one PRE section and answers whether a request passes them; the rule
 * set makes the whole decision.
 */
package com.soldetix.muse.proxy.authentication.rules;

import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRulesData;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

/**
 * Class that validate a request againsts the <PRE> section in the configuration xml files
 */
public class AuthenticationRulesManager {
    private final AuthenticationRulesData authenticationRulesData;

    /**
     * Expects a non-null rule set, but parseAuthenticationRules returns null when it finds no
     * rules.
     */
    public AuthenticationRulesManager(AuthenticationRulesData authenticationRulesData) {
        this.authenticationRulesData = authenticationRulesData;
    }

    /**
     * Returns true when the request passes; the rule set applies its own AND or OR combination.
     */
    public boolean authenticate(Request request, RequestParameters requestParameters) {
        return authenticationRulesData.validate(request, requestParameters);
    }

}
