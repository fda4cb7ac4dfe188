/*
 * Restricts the login path (rootPath plus /login) to client addresses accepted by the
 * administrator allow and deny lists. For a matching request, the address must match at least one
 * allow pattern and no deny pattern. On success the filter stores an authentication token named by
 * the address and continues the chain; on failure it forwards to /error with status 401 and stops.
 * Other paths pass through unchanged, and paths in ignoredPaths skip the filter entirely.
 */
package com.soldetix.muse.openurl.centralindex.security;

import com.soldetix.muse.openurl.centralindex.config.AdministratorConfiguration;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Checks if access to administration URL allowed by IP address.
 */
@Component
public class AdminAuthorizationFilter extends OncePerRequestFilter {
    private static final Logger log = LogManager.getLogger(AdminAuthorizationFilter.class);

    @Value("${root.path}")
    private String rootPath;
    /**
     * Appended to rootPath; only requests matching that combined Ant path are checked by IP.
     */
    private String adminUrlPattern = "/login";

    @Autowired
    private AdministratorConfiguration adminConfiguration;
    /**
     * Refilled from adminConfiguration at the start of every request rather than read once.
     */
    private Set<String> allowIPPatterns;
    private Set<String> denyIPPatterns;
    private static final String[] ignoredPaths = {"/getVersion", "/admin/**", "/appLogin", "/refresh-config"};

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        allowIPPatterns = adminConfiguration.getIpListAllow();
        denyIPPatterns = adminConfiguration.getIpListDeny();
        String clientIPAddress = request.getRemoteHost();
        log.debug("Authenticate request from IP: " + clientIPAddress);

        RequestMatcher pathMatcher = new AntPathRequestMatcher(rootPath + adminUrlPattern);
        if (pathMatcher.matches(request)) {
            if (!validate(allowIPPatterns, denyIPPatterns, clientIPAddress)) {
                displayError(request, response, "IP address is not allowed: " + request.getRemoteHost());
                // Returning without calling chain.doFilter ends processing once the request has
                // been forwarded to the error page.
                return;
            } else {
                // set Authentication Token
                UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(clientIPAddress, null, null);
                // The three-argument constructor marks the request authenticated, with the client
                // address as principal and no credentials.
                SecurityContextHolder.getContext().setAuthentication(auth);
            }
        }
        chain.doFilter(request, response);
    }

    private void displayError(HttpServletRequest request, HttpServletResponse response, String errorMessage)
            throws ServletException, IOException {
        request.setAttribute("errormsg", errorMessage);
        request.setAttribute("javax.servlet.error.status_code", HttpServletResponse.SC_UNAUTHORIZED);
        request.getRequestDispatcher("/error").forward(request, response);
        log.error("ERROR: " + errorMessage);
        // Clearing the context after the forward drops any authentication set earlier in this
        // request.
        SecurityContextHolder.clearContext();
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

    private boolean validate(Set<String> allowIPPatterns, Set<String> denyIPPatterns, String clientIPAddress)
            throws UnknownHostException {
        if (allowIPPatterns == null || allowIPPatterns.isEmpty()) {
            // An empty or missing allow list rejects every address, even when the deny list is
            // also empty.
            return false;
        }
        // Deny wins over allow: an address matching both an allow pattern and a deny pattern is
        // rejected. The deny list is consulted only after an allow pattern has matched.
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
                // If a pattern throws while matching, the error is logged and counted as no match,
                // and the loop moves on to the next pattern.
                log.error("Error to match IP address: " + clientIPAddress, e);
            } catch (Exception e) {
                log.error("Error to match IP address: " + clientIPAddress, e);
            }
        }
        return result;
    }
}
