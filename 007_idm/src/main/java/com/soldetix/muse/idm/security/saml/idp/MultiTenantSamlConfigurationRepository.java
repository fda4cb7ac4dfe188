/*
 * Picks the SAML server configuration for the current request from IdpSamlServerConfiguration,
 * using the tenant alias that MultiTenantIdpRequestFilter put into IdpTenantContext. A
 * configuration matches when the alias of its local identity provider equals the tenant; otherwise
 * the configured default is returned.
 */
package com.soldetix.muse.idm.security.saml.idp;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.saml.provider.SamlServerConfiguration;
import org.springframework.security.saml.provider.config.SamlConfigurationRepository;
import org.springframework.security.saml.provider.identity.config.LocalIdentityProviderConfiguration;

public class MultiTenantSamlConfigurationRepository implements SamlConfigurationRepository {

    private static final Logger log = LogManager.getLogger(MultiTenantSamlConfigurationRepository.class);

    private final IdpSamlServerConfiguration idpSamlServerConfiguration;


    public MultiTenantSamlConfigurationRepository(IdpSamlServerConfiguration idpSamlServerConfiguration) {

        this.idpSamlServerConfiguration = idpSamlServerConfiguration;
        log.info("MultiTenant SAML configuration repository initialized.");
    }

    @Override
    public SamlServerConfiguration getServerConfiguration() {

        SamlServerConfiguration defaultEntityProvider = idpSamlServerConfiguration.getDefaultIdentityProvider();

        String tenantId = IdpTenantContext.getTenant();

        // A null or blank tenant skips the search and falls through to the default.
        if (StringUtils.isNotBlank(tenantId)) {

            try {

                List<SamlServerConfiguration> identityProviders = idpSamlServerConfiguration.getIdentityProviders();
                // Returns the first match in list order, or the default when nothing matches.
                return identityProviders.stream().filter(e -> {

                    return filterByAlias(e, tenantId);

                }).findFirst().orElse(defaultEntityProvider);

            } catch (Exception e) {
                // Any failure, such as a null provider list or a null identity provider, is logged
                // here and the method falls back to the default.
                log.error("Failed to extract the SAML server configuration for {} tenant.", tenantId, e);
            }

        }
        // Reached only for a blank tenant or after a failure, because a successful search returns
        // earlier.
        log.debug("Found a configuration for '{}' tenant.", tenantId);
        return defaultEntityProvider;
    }

    private boolean filterByAlias(SamlServerConfiguration samlServerConfiguration, String tenantId) {

        LocalIdentityProviderConfiguration identityProvider = samlServerConfiguration.getIdentityProvider();

        String alias = identityProvider.getAlias();

        return tenantId.equals(alias);
    }

}
