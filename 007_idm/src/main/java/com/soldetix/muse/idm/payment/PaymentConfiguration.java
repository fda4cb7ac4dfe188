/*
 * Settings common to every payment provider: the enabled flag, the key pair and the domain.
 */
package com.soldetix.muse.idm.payment;

public interface PaymentConfiguration {

    boolean isEnabled();

    String getPublicKey();

    String getSecretKey();

    String getDomain();
}
