/*
 * Forces a user who authenticated with an expired password onto the reset page before any other
 * handler runs. The short-circuit OR in preHandle lets through the reset page itself and users
 * without an expired password. Any other request is redirected and returns false, which stops the
 * chain.
 */
package com.soldetix.muse.idm.interceptor;

import com.soldetix.muse.idm.security.SecurityUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class ResetExpiredPasswordInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		return isAccessingResetExpiredPasswordPage( request ) || !SecurityUtils.isUserAuthenticatedWithAnExpiredPassword() || redirectToResetExpiredPasswordPage( request, response );
	}

	private boolean isAccessingResetExpiredPasswordPage( final HttpServletRequest request ) {
		// Only this exact path is exempt, so any other path, including its subpaths, is
		// redirected.
		return "/reset-expired-password".equals( request.getServletPath() );
	}

	private boolean redirectToResetExpiredPasswordPage( final HttpServletRequest request, final HttpServletResponse response ) throws IOException {
		response.sendRedirect( request.getContextPath() + "/reset-expired-password" );
		return false;
	}
}
