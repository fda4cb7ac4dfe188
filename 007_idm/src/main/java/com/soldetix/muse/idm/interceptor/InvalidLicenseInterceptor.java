/*
 * Sends a user who logged in with an invalid license to the license page before any handler runs.
 * preHandle chains three checks with short-circuit OR: an exempt page or a valid license lets the
 * request pass, and only the redirect step returns false.
 */
package com.soldetix.muse.idm.interceptor;

import com.soldetix.muse.idm.security.SecurityUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class InvalidLicenseInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		return isAccessingInvalidLicensePage( request ) || !SecurityUtils.isUserAuthenticatedWithInvalidLicense() || redirectToInvalidLicensePage( request, response );
	}

	/**
	 * These are exact servlet-path matches. Without exempting /license, the redirect would point
	 * back at itself and loop.
	 */
	private boolean isAccessingInvalidLicensePage( final HttpServletRequest request ) {
		return "/license".equals( request.getServletPath() ) ||
				"/license/install".equals( request.getServletPath() ) ||
				"/license-error".equals( request.getServletPath() );
	}

	private boolean redirectToInvalidLicensePage( final HttpServletRequest request, final HttpServletResponse response ) throws IOException {
		response.sendRedirect( request.getContextPath() + "/license" );
		return false;
	}
}
