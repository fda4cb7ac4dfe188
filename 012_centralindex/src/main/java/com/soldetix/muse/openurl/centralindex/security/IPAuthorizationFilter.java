/*
 * Applies the same allow and deny IP check as the admin filter, but to every request outside
 * ignoredPaths, with the pattern sets and rootPath fixed at construction. A request whose address
 * matches an allow pattern and no deny pattern gets an authentication token named by its address
 * and continues down the chain. Any other request is forwarded to /error with status 401 and goes
 * no further.
 */
package com.soldetix.muse.openurl.centralindex.security;

import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Set;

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
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Checks if access is allowed by client IP address.
 */
@Deprecated
public class IPAuthorizationFilter extends OncePerRequestFilter {
    private static final Logger log = LogManager.getLogger(IPAuthorizationFilter.class);
    private Set<String> allowIPPatterns;
    private Set<String> denyIPPatterns;
    /**
     * Each entry is prefixed with rootPath before matching, so these paths bypass the IP check
     * whatever the client address.
     */
    private String[] ignoredPaths = {"/getVersion", "/admin/**", "/appLogin", "/refresh-config"};
    private String rootPath;

    /**
     * The sets are stored as passed, and a null or empty allow set makes validate reject every
     * request.
     */
    public IPAuthorizationFilter(Set<String> allowIPPatterns, Set<String> denyIPPatterns, String rootPath) {
        this.allowIPPatterns = allowIPPatterns;
        this.denyIPPatterns = denyIPPatterns;
        this.rootPath = rootPath;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        log.info("Start authorize: " + request.getRequestURI());

        String clientIPAddress = request.getRemoteHost();
        log.debug("Authenticate request from IP: " + clientIPAddress);

        // Validate IP address
        if (!validate(allowIPPatterns, denyIPPatterns, request.getRemoteHost())) {
            displayError(request, response, "IP address is not allowed: " + request.getRemoteHost());
            // Returns without continuing the chain, since the request has already been forwarded
            // to the error page.
            return;
        } else {
            // set Authentication Token
            UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(clientIPAddress, null, null);
            // The three-argument token marks the request authenticated, with the address as
            // principal and no credentials.
            SecurityContextHolder.getContext().setAuthentication(auth);
        }
        filterChain.doFilter(request, response);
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

    private void displayError(HttpServletRequest request, HttpServletResponse response, String errorMessage)
            throws ServletException, IOException {
        request.setAttribute("errormsg", errorMessage);
        request.setAttribute("javax.servlet.error.status_code", HttpServletResponse.SC_UNAUTHORIZED);
        request.getRequestDispatcher("/error").forward(request, response);
        log.error("ERROR: " + errorMessage);
        // Clearing after the forward removes any authentication that an earlier filter placed in
        // the context for this request.
        SecurityContextHolder.clearContext();
    }

    private boolean validate(Set<String> allowIPPatterns, Set<String> denyIPPatterns, String clientIPAddress)
            throws UnknownHostException {
        if (allowIPPatterns == null || allowIPPatterns.isEmpty()) {
            return false;
        }
        // The && short-circuits, so the deny set is checked only once an allow pattern has
        // matched, and any deny match then overrides the allow.
        return matchPattern(clientIPAddress, allowIPPatterns)
                && !matchPattern(clientIPAddress, denyIPPatterns);
    }

    private boolean matchPattern(String clientIPAddress, Set<String> patterns) {
        boolean result = false;
        for (String pattern : patterns) {
            try {
                if (IPAddress.matchAddress(clientIPAddress, pattern, true)) {
                    result = true;
                    break;
                }
            } catch (UnknownHostException e) {
                // Any exception while matching is logged and counted as no match for that pattern,
                // and the loop continues with the rest.
                log.error("Error to match IP address: " + clientIPAddress, e);
            } catch (Exception e) {
                log.error("Error to match IP address: " + clientIPAddress, e);
            }
        }
        return result;
    }
}
