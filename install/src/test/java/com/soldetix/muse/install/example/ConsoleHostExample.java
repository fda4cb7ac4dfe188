/*
 * Runs the proxy administrator panel from a plain main, outside any installer. It seeds a Muse
 * home if needed, wires the panel to a wizard whose services resolve the install location to that
 * home, and attaches the console implementation. Then it repeats the console page until the
 * panel's queryExit accepts, at most three times. Finally it prints the passwords file, so the
 * written entry can be checked by eye.
 */
package com.soldetix.muse.install.example;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.WizardServices;
import com.soldetix.muse.install.ismp.beans.ProxyAdministratorPanel;
import com.soldetix.muse.install.ismp.beans.ProxyAdministratorPanelConsoleImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plays the installer's part for one panel: the console wizard asks for the proxy administrator's
 * password and writes it into proxy/passwords.xml of a Muse home.
 * Arguments: [museHome [encryption]]; without a home, a new one with two accounts is made.
 */
public class ConsoleHostExample {

    public static void main(String[] args) throws Exception {
        // Without arguments a fresh temporary home is used, so the seeding below always runs.
        Path home = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("muse");
        Path passwords = home.resolve("proxy/passwords.xml");
        // MuseProxy.xml is written only together with a new passwords file; an existing home keeps
        // both of its files as they are.
        if (!Files.exists(passwords)) {
            Files.createDirectories(passwords.getParent());
            Files.writeString(passwords, "<USERS>\n  <USER_RECORD><ID>administrator</ID><PWD></PWD></USER_RECORD>\n"
                    + "  <USER_RECORD><ID>guest</ID><PWD></PWD></USER_RECORD>\n</USERS>\n");
            Files.writeString(home.resolve("proxy/MuseProxy.xml"), "<ICE-CONFIG><SSL_PORT enabled=\"true\">8443</SSL_PORT></ICE-CONFIG>\n");
        }
        WizardServices services = new WizardServices();
        // Binding this placeholder makes the two $P paths set below resolve into home.
        services.put("$P(absoluteInstallLocation)", home.toString());
        ProxyAdministratorPanel panel = new ProxyAdministratorPanel();
        panel.setBeanId("proxyAdministratorPanel");
        panel.setPasswordsFile("$P(absoluteInstallLocation)/proxy/passwords.xml");
        panel.setPathToMuseProxyXml("$P(absoluteInstallLocation)/proxy/MuseProxy.xml");
        // With no second argument the encryption is an empty string.
        panel.setEncryption(args.length > 1 ? args[1] : "");
        panel.setWizard(new Wizard(services, null, new WizardTree()));
        ProxyAdministratorPanelConsoleImpl impl = new ProxyAdministratorPanelConsoleImpl();
        panel.setImpl(impl);

        // the console wizard shows the page again until the panel lets it go on
        TTYDisplay tty = new TTYDisplay();
        for (int tries = 0; tries < 3; tries++) {
            impl.interact(tty);
            // A true from queryExit ends the loop. After three refusals the loop ends anyway, and
            // the file is printed as it stands.
            if (panel.queryExit(null)) {
                break;
            }
        }
        System.out.println(passwords + ":");
        System.out.println(Files.readString(passwords));
    }
}
