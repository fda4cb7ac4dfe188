/*
 * Servlet filter that reads a tenant alias from the path segment after "alias" and publishes it
 * through IdpTenantContext for the rest of the chain. It clears the alias again afterwards.
 */
package com.soldetix.muse.idm.security.saml.idp;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

public class MultiTenantIdpRequestFilter extends OncePerRequestFilter {

    private static final Logger log = LogManager.getLogger(MultiTenantIdpRequestFilter.class);


    public MultiTenantIdpRequestFilter() {
        log.info("MultiTenant IDP request filter initialized.");
    }

    @Override
    public void destroy() {
        log.debug("Destroy method called.");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {


        try {
            String alias = extractAlias(request);
            log.debug("Found alias '{}' in request URI '{}'.", alias, request.getRequestURI());
            IdpTenantContext.setTenant(alias);
            filterChain.doFilter(request, response);
        } finally {
            // Clearing in finally stops a pooled worker thread from carrying this tenant into a
            // later request, even when the chain throws.
            IdpTenantContext.reset();
        }

    }

    static String extractAlias(HttpServletRequest request) {

        String path = request.getRequestURI();

        if (StringUtils.isBlank(path)) {
            return null;
        }

        // Example: "/saml/idp/alias/tenantA/SSO" splits into "", "saml", "idp", "alias",
        // "tenantA", "SSO" and yields "tenantA"; the first "alias" that has a following segment
        // wins.
        String[] parts = path.split("/");

        for (int i = 0; i < parts.length; i++) {
            if ("alias".equals(parts[i])) {
                // When "alias" is the last segment it is skipped; because split drops trailing
                // empty strings, "/x/alias/" also yields null.
                if (i + 1 < parts.length) { // make sure it has at least one more token
                    return parts[i + 1];
                }
            }
        }

        return null;
    }

}
