/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.awt;

import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Frame;

/** The AWT user interface of the wizard: its frame and its navigation buttons. */
public class AWTWizardUI {
    private final Frame frame;
    private final SwingWizardUI.NavigationController navigationController = new SwingWizardUI.NavigationController();
    private boolean busy;

    /** frame may be null where there is no display. */
    public AWTWizardUI(Frame frame) {
        this.frame = frame;
    }

    public Frame getFrame() {
        return frame;
    }

    /** Marks the wizard busy; the panels set the frame's cursor themselves. */
    public void setBusy() {
        busy = true;
    }

    public void clearBusy() {
        busy = false;
    }

    public boolean isBusy() {
        return busy;
    }

    /** The Back/Next/Cancel buttons, built as in the Swing interface so that they work headless. */
    public SwingWizardUI.NavigationController getNavigationController() {
        return navigationController;
    }
}
