/*
 * Contract for a payment provider. It covers the provider's configuration and enabled state,
 * starting a user's payment, and the HTTP-facing setup, checkout-session, success, cancellation
 * and webhook handlers. BeanPaymentConfiguration chooses which implementation becomes the bean.
 */
package com.soldetix.muse.idm.payment;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

public interface PaymentService {

    PaymentConfiguration getPaymentConfiguration();

    boolean isEnabled();

    String getLocalPaymentUrl();

    boolean processPayment(User user);

    ResponseDto<Map<String, String>> setup();

    ResponseEntity<Object> createCheckoutSession(HttpServletRequest request);

    ResponseDto<Object> success(HttpServletRequest request);

    ResponseDto<Object> canceled(HttpServletRequest request);

    ResponseEntity<Object> webhook(HttpServletRequest request);
}
