/*
 * Spring bean whose purge task only asks `PaymentService` whether payments are enabled, and
 * changes nothing in either case.
 */
package com.soldetix.muse.idm.tasks;

import com.soldetix.muse.idm.payment.PaymentService;

import org.springframework.stereotype.Service;

@Service("paymentDatabaseTasks")
public class PaymentDatabaseTasks {

    private final PaymentService paymentService;

    public void purgeNotPaidAccounts() {
        if(paymentService.isEnabled()) {
            // No action is taken yet.
        }
    }

    public PaymentDatabaseTasks(PaymentService paymentService) {
        this.paymentService = paymentService;
    }
}
