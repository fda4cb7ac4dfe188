/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

/** The view of a panel for one user interface (Swing, AWT or console). */
public interface WizardPanelImpl {
    void setPanel(WizardPanel panel);

    WizardPanel getPanel();

    /** The views do nothing on these unless they override them. */
    default void initialize(WizardBeanEvent event) {
    }

    default void exiting(WizardBeanEvent event) {
    }

    default void selectField(String propertyName) {
    }

    default void propertyChanged(String propertyName) {
    }
}
