/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

import com.installshield.wizard.WizardBuilderSupport;

/** Collects what a product bean asks to be built into the installer. */
public class ProductBuilderSupport extends WizardBuilderSupport {
}
