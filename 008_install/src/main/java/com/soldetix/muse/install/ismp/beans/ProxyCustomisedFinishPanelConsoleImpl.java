/*
 * Prints the same finish text to the console installer after the base console interaction has run.
 * The welcome and admin console URLs in the text are built from the panel's SSL port string.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyCustomisedFinishPanelConsoleImpl
  extends DefaultConsoleWizardPanelImpl
{

  protected ProxyCustomisedFinishPanel 
            getProxyCustomisedFinishPanel()
  {
    return (ProxyCustomisedFinishPanel) getPanel();
  }

  protected void consoleInteraction(TTYDisplay display)
  {
    // The indent is reset to zero before the base output and again at the end, so neither this
    // text nor later output inherits an indent.
    display.setBaseIndent(0);
    super.consoleInteraction(display);



    String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and "+
                             "obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name "+
                             "(localhost and IP addresses must not be used).\n\n"+
                             "Access Muse Proxy Welcome page:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "\n\n"+
                             "Or administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "/admin/ \n"+
                             "User: administrator\n"+
                             "Password: the password, as you set before\n\n "+
                             "Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before." ;

    display.printLine(textDescription);
    // Three empty lines separate the text from whatever the console prints next.
    display.printLine("");
    display.printLine("");
    display.printLine("");
    display.setBaseIndent(0);

  }
}
