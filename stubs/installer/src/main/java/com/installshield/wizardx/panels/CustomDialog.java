/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardPanel;

/** A panel whose page the product defines. */
public class CustomDialog extends WizardPanel {
}
