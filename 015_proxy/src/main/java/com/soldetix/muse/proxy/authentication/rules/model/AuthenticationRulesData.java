/*
 * Holds the ordered rules of a RULES element, an AND or OR operator and an error message, and
 * combines the per-rule results with short-circuit evaluation.
 */
package com.soldetix.muse.proxy.authentication.rules.model;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.List;

/**
 * Class that model the defined rules (<RULES> element) under <PRE> configuration section
 */
public class AuthenticationRulesData {
    private final List<AuthenticationRuleData> rules;
    private final Operator operator;
    private final String errorMessage;

    public AuthenticationRulesData(List<AuthenticationRuleData> rules, String operator, String errorMessage) {

        this.rules = rules;
        this.operator = Operator.fromString(operator);
        this.errorMessage = errorMessage;
    }

    /**
     * AND stops at the first failing rule and OR at the first passing one, so later rules are not
     * evaluated.
     */
    public boolean validate(Request request, RequestParameters requestParameters) {
        for (AuthenticationRuleData currentAuthenticationRule : rules) {
            boolean isValidated = currentAuthenticationRule.validate(request, requestParameters);
            if (isValidated && Operator.OR.equals(operator)) {
                return true;
            } else if (!isValidated && Operator.AND.equals(operator)) {
                return false;
            }
        }
        // Reached only when nothing short-circuited: AND gives true and OR gives false, so an
        // empty list passes under AND and fails under OR.
        return !Operator.OR.equals(operator);
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public enum Operator {
        AND,
        OR;

        /**
         * Any value other than and or or in any case, including an empty or null one, falls back
         * to AND.
         */
        private static Operator fromString(String operator) {
            for (Operator currentRulesOperator : Operator.values()) {
                if (currentRulesOperator.name().equalsIgnoreCase(operator)) {
                    return currentRulesOperator;
                }
            }
            return Operator.AND;
        }
    }


}
