/*
 * Static helpers for the Paystack flow, used by PaymentServicePaystack. They read the webhook
 * signature header and the transaction reference from incoming requests, and turn a charge event's
 * data node into a new account expiry date. A plan's interval string is mapped through the
 * Interval enum to a Period; without a plan, the one-time-payment expiry from configuration is
 * used. Missing headers or parameters raise IllegalArgumentException, which the callers catch.
 */
package com.soldetix.muse.idm.payment.paystack;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PaystackPaymentUtils {

    private static final Logger log = LogManager.getLogger(PaystackPaymentUtils.class);

    public static String getSignature(HttpServletRequest request) {
        String signature = request.getHeader("X-Paystack-Signature");
        if(StringUtils.isBlank(signature)) {
            throw new IllegalArgumentException("No Paystack signature was found.");
        }
        return signature;
    }

    /**
     * The reference parameter is preferred and trxref is the fallback; if both are blank an
     * IllegalArgumentException is thrown.
     */
    public static String getTransactionReferenceId(HttpServletRequest request) {
        String referenceTransactionId = request.getParameter("reference");
        if(StringUtils.isBlank(referenceTransactionId)) {
            referenceTransactionId = request.getParameter("trxref");
        }
        if(StringUtils.isBlank(referenceTransactionId)) {
            throw new IllegalArgumentException("No transaction reference id was found.");
        }
        return referenceTransactionId;
    }

    /**
     * A plan code that is not in the configuration is only warned about; its interval from the
     * event still sets the expiry. A plan object without an interval field makes get return null
     * and asText throw.
     */
    protected static Optional<LocalDate> calculateUserAccountExpirationDate(JsonNode dataNode, PaymentConfigurationPaystack paymentConfigurationPaystack) {
        Optional<String> planCode = getPlanCode(dataNode);
        if(planCode.isPresent()) {
            boolean planExistsByCode = paymentConfigurationPaystack.planExistsByCode(planCode.get());
            if(!planExistsByCode) {
                log.warn("Received [{}] payment plan which is not configured in the configuration file.", planCode.get());
            }
            JsonNode planNode = getPlanNode(dataNode);
            JsonNode planIntervalNode = planNode.get("interval");
            String planInterval = planIntervalNode.asText();
            LocalDate userAccountExpirationDate = PaystackPaymentUtils.calculateExpirationDate(planInterval);
            return Optional.ofNullable(userAccountExpirationDate);
        } else if(paymentConfigurationPaystack.isOneTimePaymentConfigured()) {
            LocalDate userAccountExpiryDate = paymentConfigurationPaystack.getUserAccountExpiryDateForOneTimePayment();
            return Optional.of(userAccountExpiryDate);
        }
        // Reached when the event carries no plan code and no one-time payment is configured, so
        // the caller gets no expiry date.
        return Optional.empty();
    }

    /**
     * Returns empty when the data node, the plan node or its plan_code field is absent. An
     * explicit JSON null plan_code gives the text "null", which then fails planExistsByCode and
     * only logs a warning.
     */
    protected static Optional<String> getPlanCode(JsonNode dataNode) {
        JsonNode planNode = getPlanNode(dataNode);
        if(Objects.nonNull(planNode)) {
            JsonNode planCodeNode = planNode.get("plan_code");
            if(Objects.nonNull(planCodeNode)) {
                String planCode = planCodeNode.asText();
                return Optional.ofNullable(planCode);
            }
        }
        return Optional.empty();
    }

    protected static JsonNode getPlanNode(JsonNode dataNode) {
        if(Objects.isNull(dataNode)) {
            return null;
        }
        return dataNode.get("plan");
    }

    /**
     * Adds the interval and then one extra day to today, so "weekly" lands eight days ahead; a
     * blank or unknown interval counts as a year.
     */
    public static LocalDate calculateExpirationDate(String interval) {
        TemporalAmount intervalTemporalAmount = Interval.convert(interval);
        return LocalDate.now().plus(intervalTemporalAmount).plusDays(1L);
    }

    enum Interval {
        DAILY(Period.ofDays(1)),
        WEEKLY(Period.ofWeeks(1)),
        MONTHLY(Period.ofMonths(1)),
        QUARTERLY(Period.ofMonths(3)),
        BIANNUALLY(Period.ofMonths(6)),
        ANNUALLY(Period.ofYears(1));

        private final TemporalAmount temporalAmount;

        /**
         * Matches the trimmed text against constant names ignoring case, so " Monthly " maps to
         * MONTHLY, while "hourly" or a blank value falls back to ANNUALLY.
         */
        public static TemporalAmount convert(String interval) {
            if(StringUtils.isBlank(interval)) {
                return ANNUALLY.getTemporalAmount();
            }
            String trimmedInterval = interval.trim();
            return Stream.of(Interval.values())
                    .filter(e -> StringUtils.equalsIgnoreCase(e.name(), trimmedInterval))
                    .findAny()
                    .map(Interval::getTemporalAmount)
                    .orElse(ANNUALLY.getTemporalAmount());
        }

        Interval(TemporalAmount temporalAmount) {
            this.temporalAmount = temporalAmount;
        }

        public TemporalAmount getTemporalAmount() {
            return temporalAmount;
        }
    }

    /**
     * Throws so the holder of static helpers cannot be instantiated, not even through reflection.
     */
    private PaystackPaymentUtils() {
        throw new IllegalStateException();
    }
}
