package com.soldetix.muse.tomcat.filters.samesite;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The filter is responsible to add the SameSite attribute to the cookies.
 */
public class SameSiteFilter implements Filter {
    private static final String HTTPS_SCHEME = "https";

    // SameSite cookie attribute specific constants
    private static final String SAME_SITE_ATTRIBUTE_NAME = "SameSite";
    private static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";
    /**
     * Matches '; SameSite=<letters or spaces>' and captures a following ';' so it can be put back.
     * Only a semicolon plus one space before the name is recognised, so 'id=1;SameSite=Lax' does
     * not match and gets a second attribute appended.
     */
    private static final Pattern SAME_SITE_COOKIE_PATTERN =
            Pattern.compile("; (" + SAME_SITE_ATTRIBUTE_NAME + "=[a-zA-Z\\s]*)(;?)", Pattern.CASE_INSENSITIVE);

    // Filter specific constants
    private static final String SAME_SITE_CONFIG_PARAMETER = "sameSite";
    private static final String SAME_SITE_VALUE = "None";

    /**
     * Used when the 'sameSite' init parameter is absent or empty.
     */
    private String sameSiteValue = SAME_SITE_VALUE;

    /**
     * Gets called at filter initialization during setup of the web application. The method itself reads the additional 'sameSite' configuration
     * to be added to the cookie header.
     *
     * @param filterConfig filter config
     * @throws ServletException thrown when something goes wrong
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        final String sameSiteParam = filterConfig.getInitParameter(SAME_SITE_CONFIG_PARAMETER);
        if (sameSiteParam != null && !sameSiteParam.isEmpty()) {
            sameSiteValue = sameSiteParam;
        }
    }

    /**
     * Filter method which adds the {@link #SAME_SITE_ATTRIBUTE_NAME} attribute to all cookies. It wraps the response if
     * it is a HTTP response to an HTTPS request; otherwise the original response is passed over directly to the filter chain.
     *
     * @param request  servlet request
     * @param response servlet response
     * @param chain    filter chain
     * @throws IOException      thrown when something goes wrong
     * @throws ServletException thrown when something goes wrong
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        ServletResponse actualResponse = response;
        if (actualResponse instanceof HttpServletResponse && request instanceof HttpServletRequest) {
            final HttpServletResponse httpResponse = (HttpServletResponse) actualResponse;
            // Only HTTPS requests get the attribute. Plain HTTP responses pass through unchanged.
            if (request.getScheme().equalsIgnoreCase(HTTPS_SCHEME)) {
                actualResponse = new SameSiteResponseWrapper(httpResponse);
            }
        }
        chain.doFilter(request, actualResponse);
        if (actualResponse instanceof SameSiteResponseWrapper && !actualResponse.isCommitted()) {
            ((SameSiteResponseWrapper) actualResponse).addSameSiteCookieAttribute();
        }
    }

    @Override
    public void destroy() {
        // NOOP
    }

    /**
     * A response wrapper decorator class which adds a {@link #SAME_SITE_ATTRIBUTE_NAME} attribute to the
     * {@code Set-Cookie} headers before the response body is accessed, an error is sent or a redirect is sent.
     */
    private class SameSiteResponseWrapper extends HttpServletResponseWrapper {
        private final HttpServletResponse response;

        public SameSiteResponseWrapper(final HttpServletResponse response) {
            super(response);
            this.response = response;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendError(int sc) throws IOException {
            // Headers must be rewritten before the response is committed, because after sendError,
            // sendRedirect or writing the body, header changes no longer reach the client. Each
            // trigger may run this again. That is harmless because an existing SameSite value is
            // replaced, not duplicated.
            addSameSiteCookieAttribute();
            super.sendError(sc);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PrintWriter getWriter() throws IOException {
            addSameSiteCookieAttribute();
            return super.getWriter();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendError(int sc, String msg) throws IOException {
            addSameSiteCookieAttribute();
            super.sendError(sc, msg);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendRedirect(String location) throws IOException {
            addSameSiteCookieAttribute();
            super.sendRedirect(location);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            addSameSiteCookieAttribute();
            return super.getOutputStream();
        }

        /**
         * Adds the {@link #SAME_SITE_ATTRIBUTE_NAME} to the cookie value
         */
        private void addSameSiteCookieAttribute() {
            final Collection<String> setCookieHeaders = response.getHeaders(SET_COOKIE_HEADER_NAME);
            if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
                return;
            }
            // The first non-blank value is written with setHeader, which drops every existing
            // Set-Cookie value, and the rest are appended with addHeader. The loop walks the
            // values read before that reset, so order is kept and blank values are dropped.
            boolean firstSetCookieHeader = true;
            for (String header : setCookieHeaders) {
                if (header != null && !header.trim().isEmpty()) {
                    if (firstSetCookieHeader) {
                        addSameSite(header, firstSetCookieHeader);
                        firstSetCookieHeader = false;
                    } else {
                        addSameSite(header, firstSetCookieHeader);
                    }
                }
            }
        }

        private void addSameSite(final String cookie, final boolean isFirstSetCookieHeader) {
            final Matcher matcher = SAME_SITE_COOKIE_PATTERN.matcher(cookie);
            final StringBuilder headerValueBuilder = new StringBuilder();
            if (matcher.find()) {
                // Replaces the value of every matching attribute and keeps the trailing ';'
                // through $2, so 'id=1; SameSite=Lax; Secure' becomes 'id=1; SameSite=None;
                // Secure'.
                final String updated = SAME_SITE_COOKIE_PATTERN.matcher(cookie).replaceAll(
                        "; " + SAME_SITE_ATTRIBUTE_NAME + "=" + sameSiteValue + "$2");
                headerValueBuilder.append(updated);
            } else {
                // With no attribute yet, 'id=1; Path=/' becomes 'id=1; Path=/; SameSite=None'.
                headerValueBuilder.append(String.format("%s; %s", cookie, SAME_SITE_ATTRIBUTE_NAME + "=" + sameSiteValue));
            }
            if (isFirstSetCookieHeader) {
                response.setHeader(SET_COOKIE_HEADER_NAME, headerValueBuilder.toString());
            } else {
                response.addHeader(SET_COOKIE_HEADER_NAME, headerValueBuilder.toString());
            }
        }
    }
}
