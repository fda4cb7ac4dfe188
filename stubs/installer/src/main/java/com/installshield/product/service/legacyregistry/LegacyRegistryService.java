/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product.service.legacyregistry;

import com.installshield.product.LegacySoftwareObject;
import com.installshield.wizard.service.ServiceException;

/** The registry of products installed by older installers (vpd.properties). */
public interface LegacyRegistryService {
    void initializeRegistry() throws ServiceException;

    LegacySoftwareObject getNewestSoftwareObject(String uid) throws ServiceException;
}
