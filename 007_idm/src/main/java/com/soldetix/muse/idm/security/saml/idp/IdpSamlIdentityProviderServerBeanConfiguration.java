/*
 * Spring configuration for the hosted SAML identity provider, extending Spring SAML's IdP bean
 * configuration. The default host configuration comes from IdpSamlServerConfiguration. When the
 * multi-tenant flag is set, the configuration repository and configuration filter switch to
 * multi-tenant versions. The authentication request filter is replaced with
 * CustomIdpAuthenticationRequestFilter. IdP-specific assertion and logout-request stores are
 * registered as beans and shared between the authentication and logout filters.
 */
package com.soldetix.muse.idm.security.saml.idp;

import com.soldetix.muse.idm.security.DelegatingUserDetailsService;

import javax.servlet.Filter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.saml.SamlTemplateEngine;
import org.springframework.security.saml.provider.SamlProviderLogoutFilter;
import org.springframework.security.saml.provider.SamlServerConfiguration;
import org.springframework.security.saml.provider.config.SamlConfigurationRepository;
import org.springframework.security.saml.provider.identity.SelectServiceProviderFilter;
import org.springframework.security.saml.provider.identity.config.SamlIdentityProviderServerBeanConfiguration;
import org.springframework.security.saml.spi.DefaultSessionAssertionStore;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

@Configuration
public class IdpSamlIdentityProviderServerBeanConfiguration extends SamlIdentityProviderServerBeanConfiguration {
  private final IdpSamlServerConfiguration idpSamlServerConfiguration;
  // Delegates to all the specific "userDetailsService" beans
  private final DelegatingUserDetailsService delegatingUserDetailsService;
  /**
   * Fixed at construction; it selects between the parent and multi-tenant versions in the two
   * overrides below.
   */
  private final boolean enableMultiTenantIdp;

  protected SamlServerConfiguration getDefaultHostSamlServerConfiguration() {
    return idpSamlServerConfiguration.getDefaultIdentityProvider();
  }

  @Override
  public SamlTemplateEngine samlTemplateEngine() {
    return super.samlTemplateEngine();
  }

  /**
   * Uses the provider-selection and error templates under /saml/templates on the classpath.
   */
  public Filter idpSelectServiceProviderFilter() {
    SelectServiceProviderFilter filter = new SelectServiceProviderFilter(getSamlProvisioning());
    filter.setSelectTemplate("/saml/templates/select-provider.vm");
    filter.setErrorTemplate("/saml/templates/generic-error.vm");
    return filter;
  }

  @Override
  public SamlConfigurationRepository samlConfigurationRepository() {
    // The multi-tenant repository is built from the same IdpSamlServerConfiguration returned by
    // the getter below.
    if(this.enableMultiTenantIdp) {
      return new MultiTenantSamlConfigurationRepository(getIdpSamlServerConfiguration());
    }

    return super.samlConfigurationRepository();
  }

  @Override
  public Filter samlConfigurationFilter() {
    if(this.enableMultiTenantIdp) {
      return new MultiTenantIdpRequestFilter();
    }

    return super.samlConfigurationFilter();
  }

  /**
   * Replaces the parent's request filter so intermediate authentication states are rejected and
   * custom attributes reach assertions.
   */
  public Filter idpAuthnRequestFilter() {
    // Because samlAssertionStore is a @Bean in a @Configuration class, this call and the one in
    // idpLogoutFilter return the same instance.
    return new CustomIdpAuthenticationRequestFilter(getSamlProvisioning(), samlAssertionStore());
  }

  /**
   * The custom logout handler gets the shared assertion and logout-request stores.
   * SecurityContextLogoutHandler runs as an extra logout handler, and
   * SimpleUrlLogoutSuccessHandler handles the redirect after logout.
   */
  public Filter idpLogoutFilter() {
    return new SamlProviderLogoutFilter(
        this.getSamlProvisioning(),
        new CustomIdentityProviderLogoutHandler(getSamlProvisioning(), samlAssertionStore(), samlLogoutRequestStore()),
        new SimpleUrlLogoutSuccessHandler(),
        new LogoutHandler[]{new SecurityContextLogoutHandler()}
    );
  }

  @Bean
  public DefaultSessionAssertionStore samlAssertionStore() {
    // Returned as the IdP-specific subclass.
    return new IdpSessionAssertionStore();
  }

  @Bean
  public IdpSamlLogoutRequestStore samlLogoutRequestStore() {
    return new IdpSamlLogoutRequestStore();
  }

  /**
   * All three values are stored once in final fields.
   */
  public IdpSamlIdentityProviderServerBeanConfiguration(final IdpSamlServerConfiguration idpSamlServerConfiguration,
                                                        final DelegatingUserDetailsService delegatingUserDetailsService,
                                                        final boolean enableMultiTenantIdp) {
    this.idpSamlServerConfiguration = idpSamlServerConfiguration;
    this.delegatingUserDetailsService = delegatingUserDetailsService;
    this.enableMultiTenantIdp = enableMultiTenantIdp;
  }

  public IdpSamlServerConfiguration getIdpSamlServerConfiguration() {
    return idpSamlServerConfiguration;
  }

  public DelegatingUserDetailsService getDelegatingUserDetailsService() {
    return delegatingUserDetailsService;
  }

  public boolean isEnableMultiTenantIdp() {
    return enableMultiTenantIdp;
  }
}
