/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.swing;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JFrame;

/** The Swing user interface of the wizard: its frame and its navigation buttons. */
public class SwingWizardUI {
    private final JFrame frame;
    private final NavigationController navigationController = new NavigationController();
    private boolean busy;

    /** frame may be null where there is no display. */
    public SwingWizardUI(JFrame frame) {
        this.frame = frame;
    }

    public JFrame getFrame() {
        return frame;
    }

    public void setBusy() {
        busy = true;
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public void clearBusy() {
        busy = false;
        if (frame != null) {
            frame.setCursor(Cursor.getDefaultCursor());
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public NavigationController getNavigationController() {
        return navigationController;
    }

    /** The Back/Next/Cancel buttons. */
    public static class NavigationController {
        private final JButton back = new JButton("< Back");
        private final JButton next = new JButton("Next >");
        private final JButton cancel = new JButton("Cancel");

        public JButton back() {
            return back;
        }

        public JButton next() {
            return next;
        }

        public JButton cancel() {
            return cancel;
        }
    }
}
