/*
 * Mutable holder deserialized from configuration JSON; provider subclasses add their own fields on
 * top of these.
 */
package com.soldetix.muse.idm.payment;

import lombok.Data;

/**
 * The switch and credentials every payment provider's JSON configuration holds.
 */
@Data
public class PaymentConfigurationBase implements PaymentConfiguration {

    private boolean enabled;

    private String publicKey;

    private String secretKey;

    private String domain;
}
