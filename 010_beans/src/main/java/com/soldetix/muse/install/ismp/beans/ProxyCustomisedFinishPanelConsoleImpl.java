/*
 * Console view of the proxy finish panel: it prints the welcome-page and admin-console URLs on
 * localhost, built from the panel's proxy port, after the default console interaction.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyCustomisedFinishPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
        return (ProxyCustomisedFinishPanel) getPanel();
    }

    public ProxyCustomisedFinishPanelConsoleImpl() {
    }

    protected void consoleInteraction(TTYDisplay tty) {
        // The indent is reset to zero before the default interaction and again at the end, so this
        // panel's text starts at the left margin and leaves no indent behind.
        tty.setBaseIndent(0);
        super.consoleInteraction(tty);

        String textDescription = "Access Muse Proxy Welcome page:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "\n\nOr administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n"
                + "URL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
                + "/admin/ \nUser: administrator\nPassword: the password, as you set before\n\n"
                + " Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";

        tty.printLine(textDescription);
        // Three blank lines put space between the description and any output that follows.
        tty.printLine("");
        tty.printLine("");
        tty.printLine("");
        tty.setBaseIndent(0);
    }
}
