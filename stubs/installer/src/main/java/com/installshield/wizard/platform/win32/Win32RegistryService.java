/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;

/** The Windows registry; hive 4 is the local machine. */
public interface Win32RegistryService {
    boolean keyExists(int hive, String key) throws ServiceException;
}
