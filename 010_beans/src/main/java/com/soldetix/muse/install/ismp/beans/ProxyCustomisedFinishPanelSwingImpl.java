/*
 * Swing view of the proxy finish panel: it shows the welcome-page and admin-console URLs on
 * localhost, built from the panel's proxy port, and it reacts to named property events. initialize
 * builds the text once. The text goes inside a GridBag panel, which sits inside a vertical scroll
 * pane filling the content pane, so long text can be scrolled. propertyChanged maps six exact
 * event names to the busy state, the frame cursor or the Next button and ignores any other name.
 * Both propertyChanged and setNextButtonEnabled cast the wizard UI to SwingWizardUI, so they
 * require a Swing wizard UI.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProxyCustomisedFinishPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    private JFlowLabel mxDescription = null;
    private JScrollPane mxScrollPane = null;
    private JPanel mxpanel = null;
    boolean startMuseProxyFlag = true;

    protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
        // Throws ClassCastException if the panel behind this view is not a
        // ProxyCustomisedFinishPanel.
        return (ProxyCustomisedFinishPanel) getPanel();
    }

    public ProxyCustomisedFinishPanelSwingImpl() {
    }

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        // jbInit reads the port through getPanel(), so it must run after super.initialize has
        // bound the panel.
        jbInit();
    }

    private void jbInit() {

        String textDesciption = "Access Muse Proxy Welcome page:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "\n\n Or administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "/admin/ \nUser: administrator\nPassword: the password, as you set before\n\n"
                + " Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";
        mxDescription = new JFlowLabel(textDesciption);
        mxpanel = new JPanel(new GridBagLayout());
        mxScrollPane = new JScrollPane();

        // set up the Panel
        mxpanel.add(mxDescription, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The text never scrolls sideways; a vertical bar appears only when the panel is taller
        // than the viewport.
        mxScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mxScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        mxScrollPane.getViewport().add(mxpanel);

        // Add the scroll pane to the content pane.
        Container mxRootContainer = getContentPane();
        // With weights 1.0 and BOTH fill, the scroll pane takes all the space of the content pane.
        mxRootContainer.setLayout(new GridBagLayout());
        mxRootContainer.add(mxScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Invoked when leaving panel using NEXT and when there is no exception.
     */
    public void exiting(WizardBeanEvent event) {
        super.exiting(event);
    }

    public void selectField(String propertyName) {
        super.selectField(propertyName);
    }

    // allows communication with panel
    public void propertyChanged(String propertyName) {
        SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
        // A null property name throws NullPointerException here, because equals is called on the
        // name.
        if (propertyName.equals("start_waiting")) {
            ui.setBusy();
        } else if (propertyName.equals("finish_waiting")) {
            ui.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            ui.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        }
    }

    private void setNextButtonEnabled(boolean flag) {
        // Turns the Next button on or off in place; the state stays until another enable or
        // disable event arrives.
        SwingWizardUI ui = (SwingWizardUI) getWizard().getUI();
        ui.getNavigationController().next().setEnabled(flag);
    }
}
