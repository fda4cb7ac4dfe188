/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

/** A bean of the wizard: built into the installer, executed when the wizard reaches it. */
public class WizardBean {
    private String beanId = "";
    private boolean active = true;
    private Wizard wizard;

    public void execute(WizardBeanEvent event) {
    }

    public void build(WizardBuilderSupport support) {
    }

    /** Resolves $P(..), $A(..) and $W(..) through the services; unchanged without them. */
    public String resolveString(String s) {
        WizardServices services = getServices();
        return services == null ? s : services.resolveString(s);
    }

    public WizardServices getServices() {
        return wizard == null ? null : wizard.getServices();
    }

    public Object getService(String name) throws ServiceException {
        WizardServices services = getServices();
        if (services == null) {
            throw new ServiceException("no services for " + name);
        }
        return services.getService(name);
    }

    public String getBeanId() {
        return beanId;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public String getDisplayName() {
        return getClass().getSimpleName();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Wizard getWizard() {
        return wizard;
    }

    /** Host plumbing: puts the bean into a wizard. */
    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
        if (wizard != null && beanId.length() > 0) {
            wizard.getServices().putBean(beanId, this);
        }
    }

    public WizardTree getWizardTree() {
        return wizard == null ? null : wizard.getWizardTree();
    }

    public void logEvent(Object source, String type, Object message) {
        System.err.println(type + ": " + source.getClass().getName() + ": " + message);
    }
}
