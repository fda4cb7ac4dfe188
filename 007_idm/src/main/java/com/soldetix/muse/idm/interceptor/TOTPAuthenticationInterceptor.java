/*
 * Keeps a user who is in a pending two-factor state on the matching TOTP page before any handler
 * runs. Two checks run in order: a user flagged LOGIN_LOGOUT_TOTP is sent to /totp-login,
 * otherwise a user flagged CONFIGURE_TOTP is sent to /totp-configure. Each check exempts its own
 * target page and /contact-us. The first redirect that fires makes preHandle return false; if
 * neither fires, the request continues.
 */
package com.soldetix.muse.idm.interceptor;

import com.soldetix.muse.idm.security.SecurityUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class TOTPAuthenticationInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		return redirectIfUserCannotAccessPageInPost2FAState( request, response );
	}

	private boolean redirectIfUserCannotAccessPageInPost2FAState( final HttpServletRequest request,
																  final HttpServletResponse response ) throws IOException {
		// The order matters because the login check wins. A LOGIN_LOGOUT_TOTP user who asks for
		// /totp-configure is sent to /totp-login, since that path is not exempt in the first
		// check.
		if ( redirectIfUserAuthenticatedThroughCredentialSourceAndAccessedPageUsedTOTPStart( request, response ) ) {
			return false;
		} else if ( redirectIfUserCannotAccessPageIfTOTPConfigureIsMandatory( request, response ) ) {
			return false;
		}
		return true;
	}

	private boolean redirectIfUserAuthenticatedThroughCredentialSourceAndAccessedPageUsedTOTPStart( final HttpServletRequest request,
																									final HttpServletResponse response ) throws IOException {
		if ( !"/totp-login".equals( request.getServletPath() ) &&
				!"/totp-logout".equals( request.getServletPath() ) &&
				!"/contact-us".equals( request.getServletPath() ) &&
				SecurityUtils.isUserAuthenticatedWithTOTP( "LOGIN_LOGOUT_TOTP" ) ) {
			response.sendRedirect( request.getContextPath() + "/totp-login" );
			return true;
		}
		return false;
	}

	private boolean redirectIfUserCannotAccessPageIfTOTPConfigureIsMandatory( final HttpServletRequest request,
																			  final HttpServletResponse response ) throws IOException {

		if ( !"/totp-configure".equals( request.getServletPath() ) &&
				!"/contact-us".equals( request.getServletPath() ) &&
				SecurityUtils.isUserAuthenticatedWithTOTP( "CONFIGURE_TOTP" ) ) {
			response.sendRedirect( request.getContextPath() + "/totp-configure" );
			return true;
		}
		return false;
	}
}
