/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product.service.registry;

import com.installshield.wizard.service.ServiceException;

/** The registry of installed products; its file is the vpd file (plus ".script"). */
public interface RegistryService {
    String getVpdFileName() throws ServiceException;
}
