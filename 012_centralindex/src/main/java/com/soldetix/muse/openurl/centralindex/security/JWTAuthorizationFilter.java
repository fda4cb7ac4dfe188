/*
 * Requires a valid JSON Web Token on every request outside ignoredPaths. The token comes from the
 * request parameter named by jwtTokenParam or, failing that, from the Authorization header. Its
 * signature is checked with jwtSecretKey, its subject becomes the authenticated principal and is
 * stored in the session as clientName, and the chain continues. A missing or rejected token
 * forwards the request to /error with status 401 and stops the chain.
 */
package com.soldetix.muse.openurl.centralindex.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.ObjectUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Checks if JWT token has been provided and is valid.
 */
@Deprecated
public class JWTAuthorizationFilter extends OncePerRequestFilter {
    private static final Logger log = LogManager.getLogger(JWTAuthorizationFilter.class);

    private String jwtSecretKey;
    private String jwtTokenParam;
    private String rootPath;
    private String[] ignoredPaths = {"/getVersion", "/admin/**", "/appLogin", "/refresh-config"};

    public JWTAuthorizationFilter(String jwtSecretKey, String jwtTokenParam, String rootPath) {
        this.jwtSecretKey = jwtSecretKey;
        this.jwtTokenParam = jwtTokenParam;
        this.rootPath = rootPath;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The parameter takes precedence; the header is read only when the parameter is absent or
        // empty.
        String token = request.getParameter(jwtTokenParam);
        if (ObjectUtils.isEmpty(token)) {
            String header = request.getHeader("Authorization");
            if (!ObjectUtils.isEmpty(header)) {
                // Drops the first seven characters, the length of a "Bearer " prefix, without
                // checking what they are.
                token = header.substring(7);
            }
        }
        if (!ObjectUtils.isEmpty(token)) {
            Claims claims = null;
            try {
                claims = validateToken(token, response);
                // The security context is set before the subject is copied into the session, and
                // getSession creates a session if none exists yet.
                setUpSpringAuthentication(claims);
                if (claims.getSubject() != null) {
                    request.getSession().setAttribute("clientName", claims.getSubject());
                }
            } catch (JwtException e) {
                displayError(request, response, e.getMessage());
                // Stops after forwarding to the error page, so the protected resource is not
                // reached.
                return;
            }
            chain.doFilter(request, response);
        } else {
            displayError(request, response, "No JWT token found in the request.");
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        for (String ignoredPath : ignoredPaths) {
            RequestMatcher ignoredMatcher = new AntPathRequestMatcher(rootPath + ignoredPath);
            if (ignoredMatcher.matches(request)) {
                return true;
            }
        }
        return false;
    }

    private Claims validateToken(String token, HttpServletResponse response) throws JwtException {
        Claims claims = null;
        try {
            // Parsing and verification happen in one step; the claims body is returned only when
            // the parser accepts the token against the key bytes.
            claims = Jwts.parser().setSigningKey(jwtSecretKey.getBytes()).parseClaimsJws(token).getBody();
            return claims;
        } catch (SignatureException ex) {
            throw new JwtException("Invalid JWT signature.");
        } catch (MalformedJwtException ex) {
            throw new JwtException("Invalid JWT token.");
        } catch (ExpiredJwtException ex) {
            throw new JwtException("Expired JWT token.");
        } catch (UnsupportedJwtException ex) {
            throw new JwtException("Unsupported JWT token.");
        }
    }

    private void setUpSpringAuthentication(Claims claims) {
        // Credentials and authorities are null, and the three-argument constructor marks the token
        // authenticated.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(claims.getSubject(), null, null);
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    private void displayError(HttpServletRequest request, HttpServletResponse response, String errorMessage)
            throws ServletException, IOException {
        request.setAttribute("errormsg", errorMessage);
        request.setAttribute("javax.servlet.error.status_code", HttpServletResponse.SC_UNAUTHORIZED);
        request.getRequestDispatcher("/error").forward(request, response);
        log.error("ERROR: " + errorMessage);
        SecurityContextHolder.clearContext();
    }
}
