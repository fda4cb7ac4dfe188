/*
 * Supplies a provider's configuration of type T each time load is called.
 */
package com.soldetix.muse.idm.payment;

@FunctionalInterface
public interface PaymentConfigurationRepository<T extends PaymentConfiguration> {

    T load();
}
