/*
 * Shows the Swing finish page. It displays a fixed text on reaching the proxy welcome page and the
 * administrator console, with the port read from the ProxyCustomisedFinishPanel bean once, in
 * initialize. The text sits in a flow label inside a vertically scrolling panel that fills the
 * page. propertyChanged maps the busy, cursor and Next-button property names onto the Swing wizard
 * frame, while exiting and selectField only defer to the defaults.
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

public class ProxyCustomisedFinishPanelSwingImpl
		extends DefaultSwingWizardPanelImpl {

	
	
	private JFlowLabel mxDescription = null;

	private JScrollPane mxScrollPane = null;
	private JPanel mxpanel = null;

	
	
	
	public ProxyCustomisedFinishPanelSwingImpl() {
		super();
	}
    /**
     * Gives access to the ProxyCustomisedFinishPanel properties.
     */
    protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
        // Fails with a ClassCastException if the bean behind this view is not a
        // ProxyCustomisedFinishPanel.
        return (ProxyCustomisedFinishPanel) getPanel();
    }
	
    boolean startMuseProxyFlag = true;
    
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);

       

		// The page is built only here, so the port shown is the one read at initialization.
		jbInit();
    }
	
	
	private void jbInit() {
		// Both getProxyPort calls read the configuration again. The port is the plain one if it is
		// enabled, otherwise the enabled SSL port, otherwise the last stored value (-1 at first).
		String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name (localhost and IP addresses must not be used).\n\n" +
				"Access Muse Proxy Welcome page:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "\n\n" +
				" Or administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "/admin/ \n" +
				"User: administrator\n" +
				"Password: the password, as you set before\n\n" +
				" Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before."; 

		mxDescription = new JFlowLabel(textDescription);
		
		mxpanel = new JPanel(new GridBagLayout());
		mxScrollPane = new JScrollPane();
		// The label fills its only cell in both directions and takes all the spare weight, so it
		// occupies the whole panel.
		mxpanel.add(mxDescription, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		// Horizontal scrolling is turned off, so content wider than the viewport cannot be
		// scrolled sideways. The vertical bar appears only when the text is taller than the page.
		mxScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mxScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		mxScrollPane.getViewport().add(mxpanel);
		
		Container mxRootContainer = getContentPane(); 
		mxRootContainer.setLayout(new GridBagLayout());
		// Weights of 1.0 and BOTH fill make the scroll pane take the whole content pane.
		mxRootContainer.add(mxScrollPane, 
				new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		}

    public void exiting(WizardBeanEvent event) {
        super.exiting(event);
		
    }
	
    public void selectField(String propertyName) {
        super.selectField(propertyName);
    }
	
	
    public void propertyChanged(String propertyName) {
        // The cast runs on every call, before any name is matched. Names not listed are ignored,
        // and a null name throws.
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		
        if (propertyName.equals("start_waiting")) {
            wizardUI.setBusy();
        } else if (propertyName.equals("finish_waiting")) {
            wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        }
		
    }
	
    private void setNextButtonEnabled(boolean enabled) {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }
    
}
