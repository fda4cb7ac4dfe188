/*
 * Holds the per-tenant identity provider configurations and the fallback default that
 * MultiTenantSamlConfigurationRepository chooses between.
 */
package com.soldetix.muse.idm.security.saml.idp;

import java.util.List;

import lombok.Data;

import org.springframework.security.saml.provider.SamlServerConfiguration;

@Data
public class IdpSamlServerConfiguration {

    private List<SamlServerConfiguration> identityProviders;
    private SamlServerConfiguration defaultIdentityProvider;

}
