package com.soldetix.muse.tomcat.filters.samesite;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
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
 * The class is responsible to remove {@code SameSite=None} attribute for user agents matching one of the
 * {@link #userAgentPatterns} pattern;
 */
public class SameSiteNoneRemovalFilter implements Filter {
    /**
     * This is a literal, case-insensitive match anywhere in the header, so removing it turns
     * 'id=1; SameSite=None; Secure' into 'id=1; Secure'. Other SameSite values are left as they
     * are.
     */
    private static final Pattern SAME_SITE_MATCHING_PATTERN = Pattern.compile("; SameSite=None", Pattern.CASE_INSENSITIVE);
    private static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";

    /**
     * Filled once in init and only read per request. It is cleared in destroy.
     */
    private List<Pattern> userAgentPatterns = new ArrayList<>();

    /**
     * Removes {@code SameSite=None} attribute for user agents meet the configured criteria. The criteria is a user
     * agent pattern. For more details, see {@link #init(FilterConfig)}.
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
            final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            final String userAgent = httpServletRequest.getHeader(USER_AGENT_HEADER_NAME);
            // Requests without a User-Agent header are never wrapped, so their cookies keep
            // SameSite=None.
            if (userAgent != null) {
                actualResponse = new SameSiteRemovalResponseWrapper(httpResponse, userAgent);
            }
        }
        chain.doFilter(request, actualResponse);
        if (actualResponse instanceof SameSiteRemovalResponseWrapper && !actualResponse.isCommitted()) {
            ((SameSiteRemovalResponseWrapper) actualResponse).removeSameSiteNone();
        }
    }

    /**
     * <p>Gets called at filter initialization during setup of the web application. The method itself reads the
     * required user agent patterns from all non-empty init parameters.</p>
     *
     * @param filterConfig filter config
     * @throws ServletException thrown if no init parameters are present
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        // Every init parameter is taken as a user-agent regex, whatever its name. Empty values are
        // skipped, and an invalid regex makes Pattern.compile throw, which fails init.
        final Enumeration<String> initParameterNames = filterConfig.getInitParameterNames();
        while (initParameterNames.hasMoreElements()) {
            final String parameterName = initParameterNames.nextElement();
            if (parameterName != null) {
                final String parameterValue = filterConfig.getInitParameter(parameterName);
                if (parameterValue != null && !parameterValue.isEmpty()) {
                    userAgentPatterns.add(Pattern.compile(parameterValue));
                }
            }
        }
        // With no pattern the filter would never remove anything, so initialization fails instead.
        if (userAgentPatterns.isEmpty()) {
            throw new ServletException(MessageFormat
                    .format("At least one user agent pattern must be configured for [{0}] filter.", filterConfig.getFilterName()));
        }
    }

    @Override
    public void destroy() {
        userAgentPatterns.clear();
    }

    /**
     * A response wrapper decorator class which removes {@code SameSite=None} attribute from response
     * by overwriting the {@code Set-Cookie} headers with values without the attribute. The removal happens only
     * when the user-agent matches at least one of the configured user-agent patterns.
     */
    private class SameSiteRemovalResponseWrapper extends HttpServletResponseWrapper {
        private final HttpServletResponse response;
        private final String userAgent;

        public SameSiteRemovalResponseWrapper(final HttpServletResponse response, final String userAgent) {
            super(response);
            this.response = response;
            this.userAgent = userAgent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setStatus(int statusCode) {
            // Like the other triggers, setStatus strips the attribute first so the headers are
            // rewritten before the response can be committed. Repeated calls are harmless because
            // once the attribute is removed the check below finds nothing and returns.
            removeSameSiteNone();
            super.setStatus(statusCode);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendError(int sc) throws IOException {
            removeSameSiteNone();
            super.sendError(sc);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PrintWriter getWriter() throws IOException {
            removeSameSiteNone();
            return super.getWriter();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendError(int sc, String msg) throws IOException {
            removeSameSiteNone();
            super.sendError(sc, msg);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sendRedirect(String location) throws IOException {
            removeSameSiteNone();
            super.sendRedirect(location);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            removeSameSiteNone();
            return super.getOutputStream();
        }

        private void removeSameSiteNone() {
            final Collection<String> setCookieHeaders = response.getHeaders(SET_COOKIE_HEADER_NAME);
            if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
                return;
            }
            // The cookie scan runs first so the user-agent regexes are evaluated only when there
            // is something to remove. The result is not cached, so each trigger repeats both
            // checks.
            final boolean containsAtLeastOneSameSiteNoneCookie = containsAtLeastOneSameSiteNoneCookie(setCookieHeaders);
            if (!containsAtLeastOneSameSiteNoneCookie) {
                return;
            }
            final boolean matchUserAgentPatterns = matchUserAgentPatterns();
            if (matchUserAgentPatterns) {
                removeSameSiteNone(setCookieHeaders);
            }
        }

        /**
         * Determines whether at least one Set-Cookie header with SameSite=None exists or not
         *
         * @param setCookieHeaders Set-Cookie Headers
         * @return true if at least one {@code Set-Cookie} header exists with {@code SameSite=None}, false otherwise
         */
        private boolean containsAtLeastOneSameSiteNoneCookie(final Collection<String> setCookieHeaders) {
            return setCookieHeaders.stream().filter(Objects::nonNull).anyMatch(header -> SAME_SITE_MATCHING_PATTERN.matcher(header).find());
        }

        /**
         * The set-cookie headers are removed first with HttpServletResponse#setHeader() and then re-added without the
         * SameSite=None attribute using HttpServletResponse#addHeader() afterwards.
         *
         * @param setCookieHeaders Set-Cookie headers
         */
        private void removeSameSiteNone(final Collection<String> setCookieHeaders) {
            // As in SameSiteFilter, setHeader on the first non-blank value clears all Set-Cookie
            // values and the rest are re-added. Every header is therefore rewritten, not just
            // those with SameSite=None, and blank values are dropped.
            boolean isFirst = true;
            for (String header : setCookieHeaders) {
                if (header != null && !header.trim().isEmpty()) {
                    final String newHeader = SAME_SITE_MATCHING_PATTERN.matcher(header).replaceAll("");
                    if (isFirst) {
                        response.setHeader(SET_COOKIE_HEADER_NAME, newHeader);
                        isFirst = false;
                    } else {
                        response.addHeader(SET_COOKIE_HEADER_NAME, newHeader);
                    }
                }
            }
        }

        /**
         * Tests whether the user-agent matches at least on of the white listed ones configured as filter init-param.
         *
         * @return true if {@link #userAgent} matches at least on of the patterns of {@link #userAgentPatterns}; false otherwise.
         */
        private boolean matchUserAgentPatterns() {
            // Matcher.matches needs the whole user agent to match, so 'Safari' fails against
            // 'Mozilla/5.0 ... Safari/605.1.15' while '.*Safari.*' succeeds.
            return userAgentPatterns.stream()
                    .map(pattern -> pattern.matcher(userAgent))
                    .anyMatch(Matcher::matches);
        }
    }
}
