/*
 * Before each handled request, copies the caller's IP and user agent into its current HTTP session
 * through SessionUtils. Requests without a session are skipped, because getSession(false) never
 * creates one, and processing always continues.
 */
package com.soldetix.muse.idm.interceptor;

import com.soldetix.muse.idm.utils.SessionUtils;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class IPChangeSessionInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle( final HttpServletRequest request,
							  final HttpServletResponse response,
							  final Object handler ) throws Exception {
		Optional.ofNullable( request.getSession( false ) ).ifPresent( 
				session -> SessionUtils.extractAndSaveUserIpAndUserAgentInSession( session, request )
		);
		return true;
	}
}
