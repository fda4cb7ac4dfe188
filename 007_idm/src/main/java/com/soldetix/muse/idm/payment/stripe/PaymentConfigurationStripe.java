/*
 * Stripe-only settings: the webhook signing key, the domain used for return URLs, and the price
 * id.
 */
package com.soldetix.muse.idm.payment.stripe;

import com.soldetix.muse.idm.payment.PaymentConfigurationBase;

import lombok.Data;

@Data
public class PaymentConfigurationStripe extends PaymentConfigurationBase {

    private String webhookKey;

    private String domain;

    private String priceId;
}
