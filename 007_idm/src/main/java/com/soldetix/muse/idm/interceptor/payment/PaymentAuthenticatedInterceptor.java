/*
 * Works as the inverse of the payment access check. When payments are enabled and the current user
 * may reach payment pages, the request is redirected to the service's local payment URL under the
 * context path and stopped. Otherwise it continues to its handler.
 */
package com.soldetix.muse.idm.interceptor.payment;

import com.soldetix.muse.idm.payment.PaymentService;
import com.soldetix.muse.idm.payment.utils.PaymentUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class PaymentAuthenticatedInterceptor implements HandlerInterceptor {
	private PaymentService paymentService;

	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		return checkUserRightsForPayment( request, response );
	}

	private boolean checkUserRightsForPayment( final HttpServletRequest request, final HttpServletResponse response ) throws IOException {
		if ( paymentService.isEnabled() && PaymentUtils.currentUserCanAccessPaymentPages() ) {
			// The payment URL is appended to the context path with no separator, so a context of
			// /idm and a value of /pay yield /idm/pay.
			response.sendRedirect( request.getContextPath() + paymentService.getLocalPaymentUrl() );
			return false;
		}
		return true;
	}

	@Autowired
	public void setPaymentService( final PaymentService paymentService ) {
		this.paymentService = paymentService;
	}
}
