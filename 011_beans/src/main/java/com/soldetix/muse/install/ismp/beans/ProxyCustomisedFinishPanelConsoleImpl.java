/*
 * Prints the finish text for console installs, with the proxy port read from the
 * ProxyCustomisedFinishPanel bean.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyCustomisedFinishPanelConsoleImpl
		extends DefaultConsoleWizardPanelImpl {

 public ProxyCustomisedFinishPanelConsoleImpl() {
   super();
 }

 protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel () {
	return (ProxyCustomisedFinishPanel) getPanel();
 }
 
 protected void consoleInteraction(TTYDisplay tty) {
   tty.setBaseIndent(0);
   // The base indent is reset to 0 both before the default interaction and at the end, so this
   // text starts at the left margin.
   super.consoleInteraction(tty);

	// This text is rebuilt on every console interaction, and each of the two getProxyPort calls
	// reads the configuration again. The AWT and Swing views build theirs only once.
	String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name (localhost and IP addresses must not be used).\n\n" +
				"Access Muse Proxy Welcome page:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "\n\n" +
				"Or administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n" +
				"URL: http://proxyname.your.domain:" + getProxyCustomisedFinishPanel().getProxyPort() + "/admin/ \n" +
				"User: administrator\n" +
				"Password: the password, as you set before\n\n" +
				" Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before."; 

   tty.printLine(textDescription);

   tty.printLine("");
   tty.printLine("");
   tty.printLine("");
   
   tty.setBaseIndent(0);
 }
}
