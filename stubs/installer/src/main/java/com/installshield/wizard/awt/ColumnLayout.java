/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.awt;

import java.awt.GridLayout;

/** Lays the components out in the given number of columns. */
public class ColumnLayout extends GridLayout {
    public ColumnLayout(int columns) {
        super(0, columns);
    }
}
