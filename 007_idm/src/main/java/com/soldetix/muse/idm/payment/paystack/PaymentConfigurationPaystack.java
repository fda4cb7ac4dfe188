/*
 * Paystack settings: either a set of subscription plans or a one-time payment with an amount and
 * an account-expiry period. Helpers look up plans by code, decide whether one-time mode applies,
 * and compute the account expiry date for a one-time payment. One-time mode applies only when no
 * plans are configured. Plan equality and hashing use only the code, so the set holds at most one
 * plan per code and keeps its insertion order.
 */
package com.soldetix.muse.idm.payment.paystack;

import com.soldetix.muse.idm.payment.PaymentConfigurationBase;

import java.time.LocalDate;
import java.time.Period;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class PaymentConfigurationPaystack extends PaymentConfigurationBase {
    private OneTimePayment oneTimePayment;
    private LinkedHashSet<Plan> plans;

    public boolean planExistsByCode(String planCode) {
        return getPlanByCode(planCode).isPresent();
    }

    public Optional<Plan> getPlanByCode(String planCode) {
        // A null planCode would throw in the filter below, so blank codes return empty first.
        if (noPlansConfigured() || StringUtils.isBlank(planCode)) {
            return Optional.empty();
        }

        // Codes are unique within the set, so at most one plan can match.
        return plans.stream()
                .filter(plan -> planCode.equals(plan.getCode()))
                .findAny();
    }

    /**
     * The amount must parse as a number. For example, "5000" passes while "50 NGN" fails and
     * disables one-time mode.
     */
    public boolean isOneTimePaymentConfigured() {
        return noPlansConfigured() && Objects.nonNull(oneTimePayment)
                && NumberUtils.isCreatable(oneTimePayment.getAmount());
    }

    /**
     * Falls back to one year from today. A configured period such as P6M gives six months from
     * today.
     */
    public LocalDate getUserAccountExpiryDateForOneTimePayment() {
        final LocalDate defaultExpiryDate = LocalDate.now().plusYears(1L);

        if (Objects.isNull(oneTimePayment)) {
            return defaultExpiryDate;
        }

        final Period userAccountExpiryAfter = oneTimePayment.getUserAccountExpiryAfter();

        if (Objects.isNull(userAccountExpiryAfter)) {
            return defaultExpiryDate;
        }

        return LocalDate.now().plus(userAccountExpiryAfter);
    }

    public String getOneTimePaymentAmount() {
        if (Objects.isNull(oneTimePayment)) {
            return null;
        }

        return oneTimePayment.getAmount();
    }

    /**
     * True for both a null set and an empty set.
     */
    protected boolean noPlansConfigured() {
        return CollectionUtils.isEmpty(plans);
    }

    @Getter
    @Setter
    public static class OneTimePayment {
        private String amount;
        private Period userAccountExpiryAfter;
    }

    @Getter
    @Setter
    public static class Plan {
        private String code;
        private String name;

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Plan)) return false;
            final Plan other = (Plan) o;
            // The canEqual check keeps equals symmetric when one side is a subclass that overrides
            // canEqual.
            if (!other.canEqual((Object) this)) return false;
            final Object this$code = this.getCode();
            final Object other$code = other.getCode();
            if (this$code == null ? other$code != null : !this$code.equals(other$code)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof Plan;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $code = this.getCode();
            // Only the code counts. A null code gives 1 * 59 + 43 = 102.
            result = result * PRIME + ($code == null ? 43 : $code.hashCode());
            return result;
        }
    }
}
