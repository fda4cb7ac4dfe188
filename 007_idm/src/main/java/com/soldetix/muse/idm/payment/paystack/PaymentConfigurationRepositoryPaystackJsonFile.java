/*
 * Loads PaymentConfigurationPaystack from a JSON file through FileUtils.loadJsonFile. It uses
 * payment_paystack.json unless the constructor is given another file name. Every load call goes to
 * FileUtils again, since this class caches nothing.
 */
package com.soldetix.muse.idm.payment.paystack;

import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.utils.FileUtils;

public class PaymentConfigurationRepositoryPaystackJsonFile
        implements PaymentConfigurationRepository<PaymentConfigurationPaystack> {

    private static final String DEFAULT_PAYSTACK_PAYMENT_CONFIGURATION_FILE_NAME = "payment_paystack.json";

    private final String configurationJsonFile;

    public PaymentConfigurationRepositoryPaystackJsonFile(String configurationJsonFile) {
        this.configurationJsonFile = configurationJsonFile;
    }

    public PaymentConfigurationRepositoryPaystackJsonFile() {
        this(DEFAULT_PAYSTACK_PAYMENT_CONFIGURATION_FILE_NAME);
    }

    @Override
    public PaymentConfigurationPaystack load() {
        return FileUtils.loadJsonFile(configurationJsonFile, PaymentConfigurationPaystack.class);
    }
}
