/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

/** The event handed to a bean when the wizard enters, leaves or runs it. */
public class WizardBeanEvent {
}
