/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.service;

/** A wizard service is missing or failed. */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
