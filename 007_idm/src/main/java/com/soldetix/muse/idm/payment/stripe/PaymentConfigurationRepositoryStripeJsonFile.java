/*
 * Supplies the Stripe payment settings by reading a JSON file through FileUtils into
 * PaymentConfigurationStripe. The no-argument constructor uses the default file name.
 */
package com.soldetix.muse.idm.payment.stripe;

import com.soldetix.muse.idm.payment.PaymentConfigurationRepository;
import com.soldetix.muse.idm.utils.FileUtils;

public class PaymentConfigurationRepositoryStripeJsonFile implements PaymentConfigurationRepository<PaymentConfigurationStripe> {

    private static final String DEFAULT_STRIPE_PAYMENT_CONFIGURATION_FILE_NAME = "payment_stripe.json";

    private final String configurationJsonFile;

    public PaymentConfigurationRepositoryStripeJsonFile(String configurationJsonFile) {
        this.configurationJsonFile = configurationJsonFile;
    }

    public PaymentConfigurationRepositoryStripeJsonFile() {
        this(DEFAULT_STRIPE_PAYMENT_CONFIGURATION_FILE_NAME);
    }

    @Override
    public PaymentConfigurationStripe load() {
        // Reads the file again on every call, because this class keeps no cached copy.
        return FileUtils.loadJsonFile(configurationJsonFile, PaymentConfigurationStripe.class);
    }
}
