/*
 * Tests the proxy administrator panel and the customised finish panel in silent mode and through
 * their Swing, AWT and console views, without showing a window. Before each test a fresh Host gets
 * a passwords file and a MuseProxy.xml under the install folder. The passwords file has two users
 * whose password is old; MuseProxy.xml has its plain port disabled and its SSL port enabled. Tests
 * configure a panel, drive its view or its execute and queryExit methods, and compare the
 * passwords file text. Failures are read from System.err, which errorsOf captures.
 */
package com.soldetix.muse.install;

import static com.soldetix.muse.install.Host.read;
import static com.soldetix.muse.install.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.swing.JFlowLabel;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.muse.install.example.ConsoleHostExample;
import com.soldetix.muse.install.ismp.beans.ProxyAdministratorPanel;
import com.soldetix.muse.install.ismp.beans.ProxyAdministratorPanelConsoleImpl;
import com.soldetix.muse.install.ismp.beans.ProxyAdministratorPanelSwingImpl;
import com.soldetix.muse.install.ismp.beans.ProxyCustomisedFinishPanel;
import com.soldetix.muse.install.ismp.beans.ProxyCustomisedFinishPanelAWTImpl;
import com.soldetix.muse.install.ismp.beans.ProxyCustomisedFinishPanelConsoleImpl;
import com.soldetix.muse.install.ismp.beans.ProxyCustomisedFinishPanelSwingImpl;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The panels with their Swing, AWT and console views; runs headless. */
class PanelsTest {

    /**
     * The tests fill this with String.format to build both the starting file and the expected
     * records, so comparisons are on exact text.
     */
    static final String RECORD = "<USER_RECORD><ID>%s</ID><PWD encryption=\"%s\">%s</PWD></USER_RECORD>";

    @TempDir
    Path dir;
    Host host;
    Path passwords;

    @BeforeEach
    void files() throws Exception {
        host = new Host(dir);
        // Both users start with the same value, so a test can tell from the text which records a
        // panel rewrote.
        passwords = write(host.install.resolve("proxy/passwords.xml"),
                "<USERS>" + String.format(RECORD, "administrator", "", "old") + String.format(RECORD, "guest", "", "old") + "</USERS>");
        write(host.install.resolve("proxy/MuseProxy.xml"),
                "<ICE-CONFIG><PORT enabled=\"false\">9797</PORT><SSL_PORT enabled=\"true\">8443</SSL_PORT></ICE-CONFIG>");
    }

    /**
     * Paths name the install location through the $P key, so the panel must resolve them through
     * the host's services.
     */
    ProxyAdministratorPanel adminPanel() {
        ProxyAdministratorPanel panel = host.add(new ProxyAdministratorPanel());
        panel.setBeanId("proxyAdmin");
        panel.setPasswordsFile("$P(absoluteInstallLocation)/proxy/passwords.xml");
        panel.setPathToMuseProxyXml("$P(absoluteInstallLocation)/proxy/MuseProxy.xml");
        return panel;
    }

    /**
     * Depth-first walk that adds every component of the given type to found, in the order the
     * containers list them. The tests rely on that order to take the first label and the first and
     * second password fields.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    void silentAdministratorPanelSetsEncodedPasswords() throws Exception {
        ProxyAdministratorPanel panel = adminPanel();
        panel.setEncryption("SHA-256");
        panel.setPassword("secret");
        panel.execute(null);
        // The expected hash comes from the same utility and digest, so the test checks where it is
        // written, not how it is computed.
        String hash = new String(ICEPasswordUtil.encode("secret", "SHA-256", true), StandardCharsets.UTF_8);
        assertEquals("<USERS>" + String.format(RECORD, "administrator", "SHA-256", hash)
                + String.format(RECORD, "guest", "SHA-256", hash) + "</USERS>", read(passwords).replaceFirst("<\\?xml[^>]*>", ""));
        // The first options template entry must carry the password in -W beanId.property form.
        assertEquals("-W proxyAdmin.password=\"secret\"", panel.getOptionsTemplateEntries(0)[0].getValue());
    }

    /** Runs the job with System.in reading the given text; returns what went to System.err. */
    static String errorsOf(String input, Executable job) throws Throwable {
        // The original streams are saved and restored in finally, so a failing job cannot leave
        // System.in or System.err replaced for later tests.
        InputStream in = System.in;
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Autoflush makes sure every println has reached the buffer before it is read.
        System.setErr(new PrintStream(errors, true));
        try {
            job.execute();
        } finally {
            System.setIn(in);
            System.setErr(err);
        }
        return errors.toString();
    }

    @Test
    void consoleExampleWithAnUnknownDigestKeepsThePasswordsFile() throws Throwable {
        String before = read(passwords);
        // The same password is typed twice to answer the console prompts. The unknown digest must
        // leave the file unchanged and report the exception on System.err.
        String errors = errorsOf("Heron-Lake-4\nHeron-Lake-4\n",
                () -> ConsoleHostExample.main(new String[] {host.install.toString(), "SHA3"}));
        assertEquals(before, read(passwords));
        assertTrue(errors.contains("NoSuchAlgorithmException: SHA3"), errors);
    }

    @Test
    void silentAdministratorPanelWithAnUnknownDigestKeepsThePasswordsFile() throws Throwable {
        ProxyAdministratorPanel panel = adminPanel();
        panel.setEncryption("MD4");
        panel.setPassword("secret");
        String before = read(passwords);
        String errors = errorsOf("", () -> panel.execute(null));
        assertEquals(before, read(passwords));
        assertTrue(errors.contains("NoSuchAlgorithmException: MD4"), errors);
    }

    @Test
    void administratorPanelThatCannotSetThePasswordStaysOpen() throws Throwable {
        ProxyAdministratorPanel panel = adminPanel();
        panel.setEncryption("MD4");
        panel.setPassword("secret");
        panel.setConfirmPassword("secret");
        // The assertion runs inside the job, so System.err is still captured while queryExit
        // reports the failure.
        String errors = errorsOf("", () -> assertFalse(panel.queryExit(null)));
        assertTrue(errors.contains("Password could not be updated"), errors);
    }

    @Test
    void swingAdministratorPanelRejectsAMismatchThenSetsThePassword() throws Exception {
        ProxyAdministratorPanel panel = adminPanel();
        ProxyAdministratorPanelSwingImpl impl = new ProxyAdministratorPanelSwingImpl();
        panel.setImpl(impl);
        impl.initialize(null);
        // The plain port is disabled, so the URL on the label uses the enabled SSL port.
        assertTrue(find(impl, JFlowLabel.class, new ArrayList<>()).get(0).getText().contains("URL: http://localhost:8443/admin"));
        List<JPasswordField> fields = find(impl, JPasswordField.class, new ArrayList<>());
        // exiting is called before each queryExit, so the values typed into the fields are what
        // the panel checks. Mismatched entries are refused and leave the file untouched.
        fields.get(0).setText("pw1");
        fields.get(1).setText("pw2");
        impl.exiting(null);
        String before = read(passwords);
        assertFalse(panel.queryExit(null));
        assertEquals(before, read(passwords));
        fields.get(1).setText("pw1");
        impl.exiting(null);
        assertTrue(panel.queryExit(null));
        // Once the two fields match, the guest record gets the new value, and the wizard's Next
        // button is left enabled.
        assertTrue(read(passwords).contains(String.format(RECORD, "guest", "", "pw1")), read(passwords));
        assertTrue(host.ui.getNavigationController().next().isEnabled());
    }

    @Test
    void consoleAdministratorPanelSetsOnlyThePanelsUser() throws Exception {
        ProxyAdministratorPanel panel = adminPanel();
        panel.setOnlyForUser(true);
        ProxyAdministratorPanelConsoleImpl impl = new ProxyAdministratorPanelConsoleImpl();
        panel.setImpl(impl);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader supplies the password and its confirmation as console input, and the prompt
        // text goes to the captured stream.
        impl.interact(new TTYDisplay(new BufferedReader(new StringReader("pw\npw\n")), new PrintStream(out, true)));
        assertTrue(out.toString().contains("URL: https://proxyname.your.domain:8443/admin"), out.toString());
        assertTrue(panel.queryExit(null));
        String s = read(passwords);
        // With onlyForUser set, only the administrator record changes and guest keeps its old
        // value.
        assertTrue(s.contains(String.format(RECORD, "administrator", "", "pw")) && s.contains(String.format(RECORD, "guest", "", "old")), s);
    }

    @Test
    void finishPanelShowsTheProxyUrlInEachView() throws Exception {
        ProxyCustomisedFinishPanel panel = host.add(new ProxyCustomisedFinishPanel());
        panel.setPathToMuseProxyXml("$P(absoluteInstallLocation)/proxy/MuseProxy.xml");
        // The same URL text must appear in the Swing, AWT and console views of one panel, which
        // setImpl switches between.
        String url = "URL: http://proxyname.your.domain:8443/admin/";

        ProxyCustomisedFinishPanelSwingImpl swing = new ProxyCustomisedFinishPanelSwingImpl();
        panel.setImpl(swing);
        swing.initialize(null);
        assertTrue(find(swing, JFlowLabel.class, new ArrayList<>()).get(0).getText().contains(url));

        ProxyCustomisedFinishPanelAWTImpl awt = new ProxyCustomisedFinishPanelAWTImpl();
        panel.setImpl(awt);
        awt.initialize(null);
        assertTrue(((JFlowLabel) awt.getComponent(0)).getText().contains(url));

        ProxyCustomisedFinishPanelConsoleImpl console = new ProxyCustomisedFinishPanelConsoleImpl();
        panel.setImpl(console);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No reader is passed, since the finish view only prints.
        console.interact(new TTYDisplay(null, new PrintStream(out, true)));
        assertTrue(out.toString().contains(url), out.toString());
    }

    @Test
    void finishPanelsAwtViewShowsBusyAndNextOnTheAwtWizard() throws Exception {
        ProxyCustomisedFinishPanel panel = host.add(new ProxyCustomisedFinishPanel());
        AWTWizardUI ui = new AWTWizardUI(null);
        // A separate Wizard on an AWT UI shares the host's services and tree, so the property
        // changes below act on that UI.
        panel.setWizard(new Wizard(host.services, ui, host.tree));
        panel.setImpl(new ProxyCustomisedFinishPanelAWTImpl());
        // start_waiting must make the UI busy, and disable_next_button must turn Next off.
        panel.propertyChanged("start_waiting");
        panel.propertyChanged("disable_next_button");
        assertTrue(ui.isBusy());
        assertFalse(ui.getNavigationController().next().isEnabled());
    }
}
