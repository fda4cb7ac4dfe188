/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.swing;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A label whose text wraps at word boundaries. */
public class JFlowLabel extends JTextArea {
    public JFlowLabel(String text) {
        super(text);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
    }
}
