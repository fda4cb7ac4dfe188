/*
 * Authenticates each request by one of two schemes chosen by the configured type. With "JWT", it
 * reads a token from a request parameter or the Authorization header, verifies it with the
 * configured secret, and records the subject as the Spring Security principal and as session
 * attribute "clientName". With "IP", it admits the remote host only if it matches an allow pattern
 * and no deny pattern. Any failure forwards to /error with status 401, clears the security context
 * and stops the chain. Any other type passes the request on untouched, and the ignored paths skip
 * the filter entirely.
 */
package com.soldetix.muse.openurl.centralindex.security;

import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;
import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.ObjectUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class LinkresolverAuthFilter extends OncePerRequestFilter {

	private static final Logger 	log 				= LogManager.getLogger(LinkresolverAuthFilter.class);

	/**
	 * Reloaded from configuration on every IP-type request, just before validate reads them.
	 */
	private Set<String> allowIPPatterns;
	private Set<String> denyIPPatterns;
	
	private String rootPath;

	private static final String[] ignoredPaths  = { "/getVersion", "/admin/**", "/appLogin", "/refresh-config" };
	private AuthenticationConfiguration authenticationConfig;
	
	public LinkresolverAuthFilter(final AuthenticationConfiguration authenticationConfig, final String rootPath) {
		this.authenticationConfig = authenticationConfig;
		this.rootPath = rootPath;
	}

	@Override
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws ServletException, IOException {

		//jwt auth type
		if ( StringUtils.isNotBlank(authenticationConfig.getType()) && 
				StringUtils.equals(authenticationConfig.getType(), "JWT") ) {
			// The parameter wins; the header is only read when the parameter is absent or empty.
			String jwtToken = request.getParameter(authenticationConfig.getJwt().getTokenParam());
			if ( ObjectUtils.isEmpty(jwtToken) ) {
				final String authHeader = request.getHeader("Authorization");
				if ( !ObjectUtils.isEmpty(authHeader) ) {
					// Drops the first seven characters, the length of "Bearer ", so "Bearer abc"
					// becomes "abc".
					jwtToken = authHeader.substring(7); //remove Bearer tag
				}
			}
			// Returning without calling chain.doFilter ends the request at the error page.
			if ( ObjectUtils.isEmpty(jwtToken) ) {
				displayError(request, response, "No JWT token found in the request.");
				return;
			}

			Claims claims = null;        
			try {
				// Every parse failure arrives here as a JwtException, so the principal and session
				// attribute are set only for a verified token.
				claims = validateToken(jwtToken, authenticationConfig.getJwt().getSecretKey() , response);
				setUpSpringAuthentication(claims);
				if ( claims.getSubject() != null ) {
					// getSession() creates a session if none exists, so the subject survives into
					// later requests.
					request.getSession().setAttribute("clientName",claims.getSubject());
				}
			} catch (JwtException jwtExc) {
				displayError(request, response, jwtExc.getMessage());
				return;
			}      	        	
		} else if ( StringUtils.isNotBlank(authenticationConfig.getType()) && 
				StringUtils.equals(authenticationConfig.getType(), "IP") ) { //IP type
			allowIPPatterns = authenticationConfig.getIp().getListAllow();
			denyIPPatterns = authenticationConfig.getIp().getListDeny();

			log.info("Start authorize: " + request.getRequestURI() );
			final String clientIPAddress = request.getRemoteHost();
			log.debug("Authenticate request from IP: " + clientIPAddress);        
			// The host string is checked against both sets; deny overrides allow.
			boolean isValidClientID = validate(allowIPPatterns, denyIPPatterns, request.getRemoteHost());        
			//check if the client IP is allowed
			if ( isValidClientID == false ) {
				displayError(request, response, "IP address is not allowed: " + request.getRemoteHost());
				return;
			} else {
				//set up the authentication for spring
				final UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(clientIPAddress, null, null);
				SecurityContextHolder.getContext().setAuthentication(auth);
			}
		}

		//continue the filter chain
		chain.doFilter(request, response);
	}

	@Override
	protected boolean shouldNotFilter(final HttpServletRequest request) throws ServletException {
		// A new matcher is built per path on every request; the first match makes
		// OncePerRequestFilter skip doFilterInternal.
		for ( String ignoredPath : ignoredPaths ) {
			final RequestMatcher ignoredMatcher = new AntPathRequestMatcher(rootPath + ignoredPath);
			if ( ignoredMatcher.matches(request) ) return true;
		}
		return false;
	}

	/**
	 * Use JWT parser to validate the jwt token
	 */
	@SuppressWarnings("unused")
	private Claims validateToken(final String token, final String jwtSecretKey, final HttpServletResponse response) throws JwtException {
		Claims claims = null;        
		try {
			// The secret is turned into bytes with the platform default charset. The four specific
			// failures are rewritten into short messages that become the error text. Any other
			// JwtException keeps its own message.
			claims = Jwts.parser().setSigningKey(jwtSecretKey.getBytes()).parseClaimsJws(token).getBody();
		} catch (SignatureException ex) {
			throw new JwtException("Invalid JWT signature.");
		} catch (MalformedJwtException ex) {
			throw new JwtException("Invalid JWT token.");
		} catch (ExpiredJwtException ex) {
			throw new JwtException("Expired JWT token.");
		} catch (UnsupportedJwtException ex) {
			throw new JwtException("Unsupported JWT token.");
		}
		return claims;
	}
	
	/**
	 * Setup the UsernamePasswordAuthenticationToken for spring
	 */
	private void setUpSpringAuthentication(final Claims claims) {
		final UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(claims.getSubject(), null, null);
		SecurityContextHolder.getContext().setAuthentication(auth);
	}

	/**
	 * Forwards to the error page with a 401 status and clears the security context
	 */
	private void displayError(final HttpServletRequest request, final HttpServletResponse response, final String errorMessage) throws ServletException, IOException {
		// These attributes are set before the forward so the /error handler can read the message
		// and status.
		request.setAttribute("errormsg", errorMessage);
		request.setAttribute("javax.servlet.error.status_code", 401);
		request.getRequestDispatcher("/error").forward(request, response);
		log.error("ERROR: " + errorMessage);
		// Runs after the forward returns, so no authentication set earlier in this request
		// remains.
		SecurityContextHolder.clearContext();
	}

	private boolean validate(final Set<String> allowIPPatterns, final Set<String> denyIPPatterns, final String clientIPAddress) throws UnknownHostException {
		boolean validIP = false;

		// A null or empty allow set rejects every client, whatever the deny set holds.
		if ( allowIPPatterns == null || allowIPPatterns.isEmpty() ) {
			return validIP;
		}
		
		// For example, a host matching one allow pattern and one deny pattern is rejected, and one
		// matching an allow pattern and no deny pattern is accepted.
		if ( matchPattern(clientIPAddress, allowIPPatterns) && ! matchPattern(clientIPAddress, denyIPPatterns)  ) {
			validIP = true;
		}
		return validIP;
	}

	/**
	 * Returns true at the first matching pattern. A pattern whose match throws is logged and
	 * counts as no match, and the loop goes on. The set itself must be non-null.
	 */
	private boolean matchPattern(final String clientIPAddress, final Set<String> patterns) {
		boolean result = false;
		for ( String pattern : patterns ) {
			try {
				if ( !IPAddress.matchAddress(clientIPAddress, pattern, true) ) {
					continue;
				} else { result = true; break; } 
			} catch (UnknownHostException unknownHostE ) {
				log.error("Error to match IP address: " + clientIPAddress, unknownHostE);
			} catch (Exception e ) {
				log.error("Error to match IP address: " + clientIPAddress, e);
			}
		}
		return result;
	}
}
