/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

/** The view of a panel for one user interface (Swing, AWT or console). */
public interface WizardPanelImpl {
    void setPanel(WizardPanel panel);

    WizardPanel getPanel();

    void initialize(WizardBeanEvent event);

    void exiting(WizardBeanEvent event);

    void selectField(String propertyName);

    void propertyChanged(String propertyName);
}
