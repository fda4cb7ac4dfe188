/*
 * Extends Spring SAML's IdP authentication request filter in three ways. First, it refuses to run
 * when the current Authentication is one of three intermediate kinds. Second, it reads the
 * SAMLRequest parameter from the current request or, failing that, from a session-saved request.
 * Third, after the parent builds an assertion, it appends the attributes produced by the
 * extractor, filter and mapping chain for the requesting SP's entity ID. New repository and
 * service objects are created for each assertion, so the filter file is reread each time.
 */
package com.soldetix.muse.idm.security.saml.idp;

import com.soldetix.muse.idm.security.InvalidLicenseAuthentication;
import com.soldetix.muse.idm.security.ResetExpiredPasswordAuthentication;
import com.soldetix.muse.idm.security.TOTPAuthentication;
import com.soldetix.muse.idm.security.saml.SAMLAttributesExtractorService;
import com.soldetix.muse.idm.security.saml.SAMLAttributesExtractorServiceImpl;
import com.soldetix.muse.idm.security.saml.filter.SAMLAttributesFilterFileRepository;
import com.soldetix.muse.idm.security.saml.filter.SAMLAttributesFilterRepository;
import com.soldetix.muse.idm.security.saml.filter.SAMLAttributesFilterService;
import com.soldetix.muse.idm.security.saml.filter.SAMLAttributesFilterServiceImpl;
import com.soldetix.muse.idm.security.saml.mapping.SAMLAttributesMappingFileRepository;
import com.soldetix.muse.idm.security.saml.mapping.SAMLAttributesMappingRepository;
import com.soldetix.muse.idm.security.saml.mapping.SAMLAttributesMappingService;
import com.soldetix.muse.idm.security.saml.mapping.SAMLAttributesMappingServiceImpl;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.SamlMessageStore;
import org.springframework.security.saml.provider.identity.IdentityProviderService;
import org.springframework.security.saml.provider.identity.IdpAuthenticationRequestFilter;
import org.springframework.security.saml.provider.provisioning.SamlProviderProvisioning;
import org.springframework.security.saml.saml2.attribute.Attribute;
import org.springframework.security.saml.saml2.authentication.Assertion;
import org.springframework.security.saml.saml2.authentication.AuthenticationRequest;
import org.springframework.security.saml.saml2.metadata.ServiceProviderMetadata;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

// Adapts IdpAuthenticationRequestFilter to put its own SAML attributes on the assertions
public class CustomIdpAuthenticationRequestFilter extends IdpAuthenticationRequestFilter {
    private static final Logger log = LogManager.getLogger(CustomIdpAuthenticationRequestFilter.class);
    private static final String SAML_REQUEST_PARAMETER_NAME = "SAMLRequest";

    public CustomIdpAuthenticationRequestFilter(final SamlProviderProvisioning<IdentityProviderService> samlProvisioning,
                                                final SamlMessageStore<Assertion, HttpServletRequest> samlMessageStore) {
        super(samlProvisioning, samlMessageStore);
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {
        // Read before delegating so the check below happens before any SAML processing.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // We allow to use SSO via a SAML Request only if
        // (a) a TOTPAuthentication is NOT present (a particular authentication case),
        // (b) an InvalidLicenseAuthentication is NOT present (a particular authentication case), and
        // (c) a ResetExpiredPasswordAuthentication is NOT present (a particular authentication case).
        if(authentication instanceof TOTPAuthentication ||
                authentication instanceof InvalidLicenseAuthentication ||
                authentication instanceof ResetExpiredPasswordAuthentication) {
            // Each of the three types blocks the SSO flow. The exception is thrown from the filter
            // itself, and super.doFilterInternal is not reached.
            AccessDeniedException accessDeniedException = new AccessDeniedException("Authentication needed " +
                    "[TOTPAuthentication/InvalidLicenseAuthentication/ResetExpiredPasswordAuthentication case].");
            throw accessDeniedException;
        }

        super.doFilterInternal(request, response, filterChain);
    }

    /**
     * Resolves and parses the SAML authentication request. It prefers the SAMLRequest parameter on
     * the current request and otherwise falls back to the first value saved with the session's
     * cached request. The method of the request that supplied the value decides the third argument
     * to fromXml.
     */
    protected AuthenticationRequest getAuthenticationRequest(final HttpServletRequest req) {
        final IdentityProviderService provider = getProvisioning().getHostedProvider();
        String param = req.getParameter(SAML_REQUEST_PARAMETER_NAME);
        // Assumes GET unless the value is later taken from a saved request.
        String method = HttpMethod.GET.name();

        // Only a missing parameter triggers the fallback; a present but empty value does not.
        if(Objects.isNull(param)) {
            // Fall back to the SAMLRequest parameter of the saved request
            HttpSessionRequestCache requestCache = new HttpSessionRequestCache();
            SavedRequest savedRequest;
            // Passing a null response is enough here because only the saved request is read.
            if(Objects.nonNull(savedRequest = requestCache.getRequest(req, null))) {
                String[] values;
                if(ArrayUtils.isNotEmpty((values = savedRequest.getParameterValues(SAML_REQUEST_PARAMETER_NAME)))) {
                    // Only the first value is used when the saved request carried several.
                    param = values[0];
                    // Records the saved request's method so it can be compared with the current
                    // one below.
                    method = savedRequest.getMethod();
                }
            }
        }

        // A null, empty or whitespace-only value from both sources ends the flow with
        // IllegalArgumentException.
        if (StringUtils.isBlank(param)) {
            throw new IllegalArgumentException("No parameter value found for [" + SAML_REQUEST_PARAMETER_NAME + "] request parameter.");
        }

        try {
            // Get the authentication request
            boolean useEncoding = method.equalsIgnoreCase(req.getMethod());
            return provider.fromXml(param,
                    Boolean.TRUE,
                    useEncoding,
                    AuthenticationRequest.class);
        } catch (Exception exception) {
            log.error("Failed to extract the SAML authentication request from {} request.",
                    req.getRequestURI(),
                    exception);

            // Any parsing failure is logged with the request URI and rethrown as
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Failed to extract the SAML authentication from HTTP request.", exception);
        }
    }

    /**
     * The parent builds the base assertion; this method only appends attributes to it.
     */
    @Override
    protected Assertion getAssertion(final Authentication auth,
                                     final AuthenticationRequest authn,
                                     final IdentityProviderService provider,
                                     final ServiceProviderMetadata pm) {
        final Assertion currentAssertion = super.getAssertion(auth, authn, provider, pm);

        // Builds the whole attribute pipeline by hand, with file repositories using their default
        // file names.
        final SAMLAttributesFilterRepository samlAttributesFilterRepository = new SAMLAttributesFilterFileRepository();
        final SAMLAttributesFilterService samlAttributesFilterService = new SAMLAttributesFilterServiceImpl(samlAttributesFilterRepository);
        final SAMLAttributesMappingRepository samlAttributesMappingRepository = new SAMLAttributesMappingFileRepository();
        final SAMLAttributesMappingService samlAttributesMappingService = new SAMLAttributesMappingServiceImpl(samlAttributesMappingRepository);
        final SAMLAttributesExtractorService samlAttributesExtractorService = new SAMLAttributesExtractorServiceImpl(samlAttributesFilterService, samlAttributesMappingService);

        // The SP metadata's entity ID is the key used by both the filter and the mapping
        // configuration.
        final String spEntityId = pm.getEntityId();
        final List<Attribute> samlAttributes = samlAttributesExtractorService.getSAMLAttributes(spEntityId);

        // An empty result, from no principal, no filter entry or an extraction error, leaves the
        // assertion unchanged.
        if (CollectionUtils.isNotEmpty(samlAttributes)) {
            samlAttributes.forEach(currentAssertion::addAttribute);
        }

        return currentAssertion;
    }
}
