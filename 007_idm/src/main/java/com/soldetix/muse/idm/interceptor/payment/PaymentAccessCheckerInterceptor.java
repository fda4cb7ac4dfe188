/*
 * Guards the payment pages. Before any handler runs, a request is sent back to the application
 * root unless payments are enabled and the current user may reach payment pages. Returning false
 * after the redirect stops the handler chain.
 */
package com.soldetix.muse.idm.interceptor.payment;

import com.soldetix.muse.idm.payment.PaymentService;
import com.soldetix.muse.idm.payment.utils.PaymentUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class PaymentAccessCheckerInterceptor implements HandlerInterceptor {
	/**
	 * Injected through the setter below. It stays null until Spring calls that setter, so
	 * preHandle depends on injection having happened.
	 */
	private PaymentService paymentService;

	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		return checkUserRightsForPayment( request, response );
	}

	private boolean checkUserRightsForPayment( final HttpServletRequest request, final HttpServletResponse response ) throws IOException {
		if ( !paymentService.isEnabled() || !PaymentUtils.currentUserCanAccessPaymentPages() ) {
			response.sendRedirect( request.getContextPath() + "/" );
			return false;
		}
		return true;
	}

	@Autowired
	public void setPaymentService( final PaymentService paymentService ) {
		this.paymentService = paymentService;
	}
}
