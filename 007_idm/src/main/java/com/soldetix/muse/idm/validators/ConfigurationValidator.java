package com.soldetix.muse.idm.validators;

/**
 * Has a single method, so a lambda can serve as an implementation.
 */
@FunctionalInterface
public interface ConfigurationValidator {

    /**
     * Execute the configuration's rules.
     */
    void validateConfigurations();
}
