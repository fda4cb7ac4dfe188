/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardPanelImpl;

/** The console view of a panel: it talks with the user on a text display. */
public class DefaultConsoleWizardPanelImpl implements WizardPanelImpl {
    private WizardPanel panel;

    public void setPanel(WizardPanel panel) {
        this.panel = panel;
    }

    public WizardPanel getPanel() {
        return panel;
    }

    public Wizard getWizard() {
        return panel.getWizard();
    }

    /** Host plumbing: runs the panel's console page. */
    public void interact(TTYDisplay tty) {
        consoleInteraction(tty);
    }

    protected void consoleInteraction(TTYDisplay tty) {
    }
}
