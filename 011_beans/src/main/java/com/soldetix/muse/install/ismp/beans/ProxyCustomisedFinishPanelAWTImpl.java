/*
 * Shows the AWT finish page. It displays a fixed text on reaching the proxy welcome page and the
 * administrator console, with the port taken from the ProxyCustomisedFinishPanel bean. The text is
 * built once in initialize and is the only component on the page. propertyChanged maps the busy,
 * cursor and Next-button property names onto the AWT wizard frame.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;

import java.awt.Container;
import java.awt.Cursor;

/**
 * AWT view that shows a fixed finish text with the proxy port.
 */
public class ProxyCustomisedFinishPanelAWTImpl
		extends DefaultAWTWizardPanelImpl {
 
	private JFlowLabel mxDescription = null;
		
 public ProxyCustomisedFinishPanelAWTImpl() {
   super();
 }

	/**
	 * Fails with a ClassCastException if the bean behind this view is not a
	 * ProxyCustomisedFinishPanel.
	 */
	protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel () {
		return (ProxyCustomisedFinishPanel) getPanel();
	}

 public void initialize(WizardBeanEvent event) {
   super.initialize(event);

   jbInit();
 }

  private void jbInit() {

	// getProxyPort is called twice, and each call reads the proxy configuration file again. It
	// returns the plain port if that port is enabled, otherwise the enabled SSL port, otherwise
	// the last stored value (-1 at first). The text is fixed at initialization.
	String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name (localhost and IP addresses must not be used).\n\n" +
				"Muse Proxy Welcome page:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "\n\n" +
				" Or you can administer it by accessing Muse Proxy Administrator Console section:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "/admin/ \n" +
				"User: administrator\n" +
				"Password: the password, as you set before\n\n" +
				" Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before."; 

	mxDescription = new JFlowLabel(textDescription);
		
	Container mxRootContainer = getContentPane();
	
    mxRootContainer.setLayout(new ColumnLayout(1));
	mxRootContainer.add(mxDescription);
  }


 public void exiting(WizardBeanEvent event) {
   super.exiting(event);
 }

 public void selectField(String propertyName) {
   super.selectField(propertyName);
 }

 /**
  * The cast to AWTWizardUI runs on every call. Names not listed are ignored, and a null name
  * throws.
  */
 public void propertyChanged(String propertyName) {
   AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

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

 /**
  * Fails with a cast error if the wizard UI is not an AWTWizardUI.
  */
 private void setNextButtonEnabled(boolean enabled) {
   AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

   wizardUI.getNavigationController().next().setEnabled(enabled);
 }
}
