/*
 * Declares the LicenseService bean as a new LicenseServiceImpl, in a configuration class marked
 * with @NotTestProfile.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.licensing.LicenseService;
import com.soldetix.muse.idm.licensing.LicenseServiceImpl;
import com.soldetix.muse.idm.profile.NotTestProfile;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@NotTestProfile
@Configuration
public class BeanConfiguration {

    @Bean
    public LicenseService licenseService() {
        return new LicenseServiceImpl();
    }
}
