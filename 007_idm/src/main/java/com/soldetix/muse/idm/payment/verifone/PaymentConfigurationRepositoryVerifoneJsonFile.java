/*
 * Supplies the provider's payment configuration by deserializing a JSON file into
 * PaymentConfigurationVerifone. The file name is fixed at construction and defaults to a bundled
 * name.
 */
package com.soldetix.muse.idm.payment.verifone;

import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.utils.FileUtils;

/**
 * Implementation of the {@link PaymentConfigurationRepository} that loads the configuration from a JSON file.
 */
public class PaymentConfigurationRepositoryVerifoneJsonFile implements PaymentConfigurationRepository<PaymentConfigurationVerifone> {

    // file name of the default Verifone payment configurations
    private static final String DEFAULT_VERIFONE_PAYMENT_CONFIGURATION_FILE_NAME = "payment_verifone.json";

    /**
     * Passed unchanged to FileUtils.loadJsonFile; how it is resolved depends on that method.
     */
    private final String configurationJsonFile;

    /**
     * Constructor for specifying a custom filename containing the entire configuration of payment.
     *
     * @param configurationJsonFile -> full filename of file containing the configuration of payment
     */
    public PaymentConfigurationRepositoryVerifoneJsonFile(String configurationJsonFile) {
        this.configurationJsonFile = configurationJsonFile;
    }

    /**
     * Constructor without parameter, will load the configuration of Verifone payment from the default file.
     */
    public PaymentConfigurationRepositoryVerifoneJsonFile() {
        // Delegates so both constructors set the field in one place.
        this(DEFAULT_VERIFONE_PAYMENT_CONFIGURATION_FILE_NAME);
    }

    @Override
    public PaymentConfigurationVerifone load() {
        // No copy is kept here, so every load call asks FileUtils to read and parse the file
        // again.
        return FileUtils.loadJsonFile(configurationJsonFile, PaymentConfigurationVerifone.class);
    }
}
