/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

import com.installshield.wizard.service.WizardServices;

/** The running wizard: its services, its user interface and its tree of beans. */
public class Wizard {
    private final WizardServices services;
    private final Object ui;
    private final WizardTree wizardTree;

    public Wizard(WizardServices services, Object ui, WizardTree wizardTree) {
        this.services = services;
        this.ui = ui;
        this.wizardTree = wizardTree;
    }

    public WizardServices getServices() {
        return services;
    }

    public Object getUI() {
        return ui;
    }

    public WizardTree getWizardTree() {
        return wizardTree;
    }
}
