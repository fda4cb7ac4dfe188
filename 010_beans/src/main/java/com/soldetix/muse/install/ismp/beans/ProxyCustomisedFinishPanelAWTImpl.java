/*
 * AWT view of the proxy finish panel: it shows where to reach the proxy's welcome page and admin
 * console on localhost, and it turns named property events into wizard UI changes. initialize
 * builds the text once from the panel's proxy port. propertyChanged maps six fixed event names to
 * the busy state, the frame cursor or the Next button; any other name is ignored.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.Container;
import java.awt.Cursor;

public class ProxyCustomisedFinishPanelAWTImpl extends DefaultAWTWizardPanelImpl {

    private JFlowLabel mxDescription = null;

    protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
        // The panel behind this view must be a ProxyCustomisedFinishPanel, otherwise the cast
        // throws ClassCastException.
        return (ProxyCustomisedFinishPanel) getPanel();
    }

    public ProxyCustomisedFinishPanelAWTImpl() {
    }

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        // super.initialize must run first so that getPanel() returns the bound panel that jbInit
        // reads the port from.
        jbInit();
    }

    private void jbInit() {

        // The port is read twice, once for the welcome URL and once for the /admin/ URL; both URLs
        // point at the same port.
        String textDesciption = "Access Muse Proxy Welcome page:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "\n\n Or you can administer it by accessing Muse Proxy Administrator Console section:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "/admin/ \nUser: administrator\nPassword: the password, as you set before\n\n"
                + " Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";
        mxDescription = new JFlowLabel(textDesciption);

        Container mxRootContainer = getContentPane();
        // A single-column layout stacks the description label as the only child of the content
        // pane.
        mxRootContainer.setLayout(new ColumnLayout(1));
        mxRootContainer.add(mxDescription);


    }

    public void exiting(WizardBeanEvent event) {
        super.exiting(event);
    }

    public void selectField(String fieldName) {
        super.selectField(fieldName);
    }

    // allows communication with panel
    public void propertyChanged(String name) {
        // The wizard UI must be an AWTWizardUI or this cast throws ClassCastException.
        AWTWizardUI ui = (AWTWizardUI) getWizard().getUI();
        // Matching is exact and case-sensitive; a null name throws NullPointerException.
        if (name.equals("start_waiting")) {
            ui.setBusy();
        } else if (name.equals("finish_waiting")) {
            ui.clearBusy();
        } else if (name.equals("start_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (name.equals("finish_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (name.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (name.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        }
    }

    private void setNextButtonEnabled(boolean flag) {
        AWTWizardUI ui = (AWTWizardUI) getWizard().getUI();
        // Uses the same cast as propertyChanged, so it also requires an AWTWizardUI.
        ui.getNavigationController().next().setEnabled(flag);
    }
}
