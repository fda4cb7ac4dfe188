/*
 * Builds, per test, an installer host around a temporary folder. One set of wizard services, a
 * tree and a frameless Swing UI are joined into a single Wizard. The home and install subfolders
 * are created and registered in the services under $A(...) and $P(...) keys, which bean properties
 * can name in their paths. Beans go through add so they sit in the tree and know the wizard before
 * they run.
 */
package com.soldetix.muse.install;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plays the installer's part for the tests: a wizard with its services, a Swing UI without a
 * frame, and the build (MUSE_HOME) and install (absoluteInstallLocation) folders.
 */
public class Host {
    public final WizardServices services = new WizardServices();
    public final WizardTree tree = new WizardTree();
    public final SwingWizardUI ui = new SwingWizardUI(null);
    public final Wizard wizard = new Wizard(services, ui, tree);
    public final Path home;
    public final Path install;

    /**
     * Both folders are created if missing, and their absolute paths are stored as strings in the
     * services.
     */
    public Host(Path dir) throws IOException {
        home = Files.createDirectories(dir.resolve("home"));
        install = Files.createDirectories(dir.resolve("install"));
        services.put("$A(MUSE_HOME)", home.toString());
        services.put("$P(absoluteInstallLocation)", install.toString());
    }

    /**
     * The same bean is returned, so a test can add it and keep a typed reference in one
     * expression.
     */
    public <T extends WizardBean> T add(T bean) {
        tree.add(bean);
        bean.setWizard(wizard);
        return bean;
    }

    /**
     * Parent folders are created first, any existing file is overwritten, and the path is returned
     * so the caller can read it back later.
     */
    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
