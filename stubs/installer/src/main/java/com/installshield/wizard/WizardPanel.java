/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

/** A bean that shows a page; the page itself is drawn by its impl. */
public class WizardPanel extends WizardBean {
    private WizardPanelImpl impl;

    public boolean queryEnter(WizardBeanEvent event) {
        return true;
    }

    public boolean entered(WizardBeanEvent event) {
        return true;
    }

    public boolean queryExit(WizardBeanEvent event) {
        return true;
    }

    public void exited(WizardBeanEvent event) {
    }

    /** Passed on to the impl, which maps the name to an action of its view. */
    public void propertyChanged(String propertyName) {
        if (impl != null) {
            impl.propertyChanged(propertyName);
        }
    }

    public void selectImplField(String propertyName) {
        if (impl != null) {
            impl.selectField(propertyName);
        }
    }

    /** The value written into an options file template. */
    public String getOptionsFileTemplateValueStr() {
        return "\"<value>\"";
    }

    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
        return new OptionsTemplateEntry[0];
    }

    public WizardPanelImpl getImpl() {
        return impl;
    }

    /** Host plumbing: binds the panel and its view. */
    public void setImpl(WizardPanelImpl impl) {
        this.impl = impl;
        impl.setPanel(this);
    }
}
