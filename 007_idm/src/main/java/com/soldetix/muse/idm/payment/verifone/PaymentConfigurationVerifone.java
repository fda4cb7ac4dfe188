/*
 * Adds merchant, product and test-mode settings to the shared payment fields; equality also
 * compares the inherited fields.
 */
package com.soldetix.muse.idm.payment.verifone;

import com.soldetix.muse.idm.payment.PaymentConfigurationBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Verifone (2Checkout) hosted checkout settings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PaymentConfigurationVerifone extends PaymentConfigurationBase {

    private String merchantCode;

    private String productId;

    /**
     * Defaults to false when the JSON leaves it out.
     */
    private boolean testMode;
}
