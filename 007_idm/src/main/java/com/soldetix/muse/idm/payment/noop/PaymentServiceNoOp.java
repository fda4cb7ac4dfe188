/*
 * Fallback service for when no supported provider is configured. It reports payments as disabled
 * and never starts one. Setup, success and cancel return empty DTOs, and checkout and webhook
 * requests get 400 Bad Request.
 */
package com.soldetix.muse.idm.payment.noop;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.payment.PaymentConfiguration;
import com.soldetix.muse.idm.payment.PaymentService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

public class PaymentServiceNoOp implements PaymentService {

    /**
     * There is no configuration to return, so callers must check isEnabled before asking for it.
     */
    @Override
    public PaymentConfiguration getPaymentConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getLocalPaymentUrl() {
        // There is no local payment page, so callers get null.
        return null;
    }

    @Override
    public boolean processPayment(User user) {
        return false;
    }

    @Override
    public ResponseDto<Map<String, String>> setup() {
        return new ResponseDto<>();
    }

    @Override
    public ResponseEntity<Object> createCheckoutSession(HttpServletRequest request) {
        return ResponseEntity.badRequest().build();
    }

    @Override
    public ResponseDto<Object> success(HttpServletRequest request) {
        return new ResponseDto<>();
    }

    @Override
    public ResponseDto<Object> canceled(HttpServletRequest request) {
        return new ResponseDto<>();
    }

    @Override
    public ResponseEntity<Object> webhook(HttpServletRequest request) {
        return ResponseEntity.badRequest().build();
    }
}
