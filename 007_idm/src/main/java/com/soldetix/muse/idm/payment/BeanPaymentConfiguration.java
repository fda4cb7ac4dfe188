/*
 * Builds the single PaymentService bean from the registration payment type read from
 * RegistrationConfiguration. The values "stripe", "paystack" and "verifone" are compared ignoring
 * case. Each one gets a provider service backed by a JSON-file configuration repository made with
 * its no-argument constructor. Any other value falls back to PaymentServiceNoOp, and so does null,
 * because equalsIgnoreCase(null) is false. UserService and InternationalizationUtils go to every
 * provider service, while RestTemplate goes only to the Paystack one.
 */
package com.soldetix.muse.idm.payment;

import com.soldetix.muse.idm.config.RegistrationConfiguration;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.payment.noop.PaymentServiceNoOp;
import com.soldetix.muse.idm.payment.paystack.PaymentConfigurationPaystack;
import com.soldetix.muse.idm.payment.paystack.PaymentConfigurationRepositoryPaystackJsonFile;
import com.soldetix.muse.idm.payment.paystack.PaymentServicePaystack;
import com.soldetix.muse.idm.payment.stripe.PaymentConfigurationRepositoryStripeJsonFile;
import com.soldetix.muse.idm.payment.stripe.PaymentConfigurationStripe;
import com.soldetix.muse.idm.payment.stripe.PaymentServiceStripe;
import com.soldetix.muse.idm.payment.verifone.PaymentConfigurationRepositoryVerifoneJsonFile;
import com.soldetix.muse.idm.payment.verifone.PaymentConfigurationVerifone;
import com.soldetix.muse.idm.payment.verifone.PaymentServiceVerifone;
import com.soldetix.muse.idm.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.web.client.RestTemplate;

@Configuration
public class BeanPaymentConfiguration {

    @Bean
    @Autowired
    public PaymentService paymentService(
            @NonNull RegistrationConfiguration registrationConfiguration,
            UserService userService,
            InternationalizationUtils internationalizationUtils,
            RestTemplate restTemplate
    ) {
        // The type is read once, so all three checks test the same value. A mixed-case value such
        // as "Stripe" still selects the Stripe branch.
        final String registrationPaymentType = registrationConfiguration.getRegistrationPaymentType();

        // The literal is on the left so that a null payment type returns false here instead of
        // throwing.
        if ("stripe".equalsIgnoreCase(registrationPaymentType)) {
            PaymentConfigurationRepository<PaymentConfigurationStripe> paymentConfigurationRepository = new PaymentConfigurationRepositoryStripeJsonFile();

            return new PaymentServiceStripe(paymentConfigurationRepository, userService, internationalizationUtils);
        }

        if ("paystack".equalsIgnoreCase(registrationPaymentType)) {
            // The no-argument constructor reads payment_paystack.json.
            PaymentConfigurationRepository<PaymentConfigurationPaystack> paymentConfigurationRepository = new PaymentConfigurationRepositoryPaystackJsonFile();

            return new PaymentServicePaystack(paymentConfigurationRepository, userService, restTemplate, internationalizationUtils);
        }

        if ("verifone".equalsIgnoreCase(registrationPaymentType)) {
            PaymentConfigurationRepository<PaymentConfigurationVerifone> paymentConfigurationRepository = new PaymentConfigurationRepositoryVerifoneJsonFile();

            return new PaymentServiceVerifone(paymentConfigurationRepository, userService, internationalizationUtils);
        }

        // Reached for blank, null or unknown types, so the application still starts with payments
        // switched off instead of failing.
        return new PaymentServiceNoOp();
    }
}
