/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;

/** Tells whether the user running the wizard may change the system. */
public interface SecurityService {
    boolean isCurrentUserAdmin() throws ServiceException;
}
