/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

import java.util.ArrayList;
import java.util.List;

/** The beans of a wizard in the order they run. */
public class WizardTree {
    private final List<WizardBean> beans = new ArrayList<>();

    public void add(WizardBean bean) {
        beans.add(bean);
    }

    public WizardBean getNextSibling(WizardBean bean) {
        int i = beans.indexOf(bean);
        return i < 0 || i + 1 >= beans.size() ? null : beans.get(i + 1);
    }
}
