/*
 * The console form of the panel. It prints the description with the admin URL, prompts twice for
 * the password without echo, and stores both values on the panel only when the first is non-blank
 * and the two match. Otherwise it prints a message and leaves the panel's values unchanged, so
 * queryExit's own checks still decide whether the wizard proceeds.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyAdministratorPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected ProxyAdministratorPanel getProxyAdministratorPanel(){
        return (ProxyAdministratorPanel)getPanel();
    }

    protected void consoleInteraction(TTYDisplay tty){
        tty.setBaseIndent( 0 );  // top-most level
        super.consoleInteraction(tty);


        // The host is fixed text. Only the port suffix, path and user come from the panel, so SSL
        // port 8443 with path /admin appends :8443/admin to the host.
        String panelDescriptionLabel = getProxyAdministratorPanel().getPasswordPanelDescription()
                + "URL: " + "https://proxyname.your.domain"
                + getProxyAdministratorPanel().getProxySSLPortStr() + getProxyAdministratorPanel().getPath()
                + "\nUser: " + getProxyAdministratorPanel().getUser()
                + "\nPassword: " + "the password you set here.";
        tty.printLine(panelDescriptionLabel);
        tty.printLine( "" );

        tty.printLine( ProxyAdministratorPanel.PASSWORD_LABEL_NAME );

        String password = tty.promptPassword( "" );
        tty.printLine( "" );

        tty.printLine( ProxyAdministratorPanel.CONFIRM_PASSWORD_LABEL_NAME );

        String confirmPassword = tty.promptPassword( "" );
  
        // This check treats a whitespace-only password as empty, the same as customQueryExit.
        if(password.trim().equals("")) {
            tty.printLine("Empty passwords are not allowed. Please enter a password.");
        }
        else {
            if( password.equals( confirmPassword ) ) {
                getProxyAdministratorPanel().setPassword(password);
                getProxyAdministratorPanel().setConfirmPassword(confirmPassword);
            }else{
                tty.printLine("The user password and confirmation you have typed does not match. Please type a new password and confirm it.");
            }
        }
        tty.printLine("");
        tty.printLine("");
    }
}
