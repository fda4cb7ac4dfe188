/*
 * Drives installer wizard beans from the InstallShield API inside a fake host, with no real
 * installer. Host supplies the install directory and a service registry. Each test puts stub
 * services into that registry, adds a bean, calls the bean's lifecycle methods in the order the
 * wizard would, and then checks the files the bean changed. Service stubs are lambdas over
 * one-method interfaces, so the answer a bean gets is fixed per test, for example whether the user
 * is an administrator or which product uid is installed.
 */
package com.soldetix.muse.install;

import static com.soldetix.muse.install.Host.read;
import static com.soldetix.muse.install.Host.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.service.legacyregistry.LegacyRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;
import com.soldetix.ice.core.ICECore;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.ismp.beans.CustomDialogMP;
import com.soldetix.muse.install.ismp.beans.GetVersionWizardBean;
import com.soldetix.muse.install.ismp.beans.InstallLocationFromVPDRegistry;
import com.soldetix.muse.install.ismp.beans.ProxyUninstallServicePanel;
import com.soldetix.muse.install.ismp.beans.RemoveOthersGroupWriteFileAttr;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardBeansTest {

    @TempDir
    Path dir;

    /**
     * Answers TRUE to every query, whatever url, bean or property is asked for.
     */
    static final ProductService FEATURE_INSTALLED_AND_SELECTED = (url, bean, property) -> Boolean.TRUE;

    /** Init script linked into rc3.d/rc0.d, an inittab line, a stopper that leaves a mark. */
    ProxyUninstallServicePanel servicePanel(Host host, boolean admin) throws Exception {
        // A fake etc tree under the temp dir stands in for /etc. The panel is given absolute paths
        // into it, so nothing outside the test directory is touched.
        Path etc = dir.resolve("etc");
        Path script = write(etc.resolve("init.d/museproxy"), "#!/bin/sh\n");
        Files.createDirectories(etc.resolve("rc3.d"));
        Files.createDirectories(etc.resolve("rc0.d"));
        Files.createSymbolicLink(etc.resolve("rc3.d/S99museproxy"), script);
        Files.createSymbolicLink(etc.resolve("rc0.d/K01museproxy"), script);
        write(etc.resolve("inittab"), "id:3:initdefault:\nmp:2345:respawn:/opt/muse/proxy/bin/run.sh\n");
        // The stopper leaves a "stopped" mark file, which is the only way the test can tell that
        // the panel ran it.
        write(host.install.resolve("bin/stopproxy.sh"), "echo stopped > \"" + dir.resolve("mark") + "\"\n");
        write(host.install.resolve("bin/startproxy.sh"), "\n");
        // The security stub returns the admin flag, which decides whether the panel removes the
        // service or stops the wizard.
        host.services.putService("securityService", (SecurityService) () -> admin);
        host.services.putService("productService", FEATURE_INSTALLED_AND_SELECTED);
        ProxyUninstallServicePanel panel = host.add(new ProxyUninstallServicePanel());
        panel.setNonWindowsServicesFileNameNew(script.toString());
        // $P(absoluteInstallLocation) resolves to host.install, which the later checks expect as
        // dir/install.
        panel.setNonWindowsServicesLauncherFileName("$P(absoluteInstallLocation)/bin/startproxy.sh");
        panel.setNonWindowsServicesStopperFileName("$P(absoluteInstallLocation)/bin/stopproxy.sh");
        panel.setInittabFileLocation(etc.resolve("inittab").toString());
        panel.setProxyServiceNonWindowsIdentifier("mp");
        panel.setProxyServerFeatureUID("proxyFeature");
        return panel;
    }

    @Test
    void uninstallServicePanelStopsAndRemovesTheLinuxService() throws Exception {
        // Skipped on Windows because the setup needs symbolic links, sh scripts and POSIX
        // permissions.
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        Host host = new Host(dir);
        ProxyUninstallServicePanel panel = servicePanel(host, true);
        // The calls follow the wizard's order: queryEnter, entered, queryExit.
        assertTrue(panel.queryEnter(null));
        assertTrue(panel.entered(null));
        assertTrue(panel.queryExit(null));
        assertEquals("stopped\n", read(dir.resolve("mark")));
        // Only the line with identifier mp is dropped; the initdefault line stays.
        assertEquals("id:3:initdefault:\n", read(dir.resolve("etc/inittab")));
        for (String gone : new String[] {"etc/init.d/museproxy", "etc/rc3.d/S99museproxy", "etc/rc0.d/K01museproxy",
                "install/bin/startproxy.sh", "install/bin/stopproxy.sh"}) {
            // NOFOLLOW_LINKS makes a dangling rc link count as present. Without it, a link left
            // pointing at the deleted init script would pass as removed.
            assertFalse(Files.exists(dir.resolve(gone), java.nio.file.LinkOption.NOFOLLOW_LINKS), gone);
        }
    }

    @Test
    void uninstallServicePanelStopsTheWizardForANonAdministrator() throws Exception {
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        Host host = new Host(dir);
        ProxyUninstallServicePanel panel = servicePanel(host, false);
        // A bean added after the panel shows the effect of a non-administrator: the panel
        // deactivates it, so the wizard cannot go on.
        WizardBean next = host.add(new WizardBean());
        panel.queryEnter(null);
        assertFalse(next.isActive());
        assertTrue(panel.entered(null));
        assertTrue(panel.queryExit(null));
        // Without administrator rights nothing is removed: the script and the inittab entry are
        // both still there.
        assertTrue(Files.exists(dir.resolve("etc/init.d/museproxy")));
        assertTrue(read(dir.resolve("etc/inittab")).contains("mp:2345"));
    }

    @Test
    void removeOthersGroupWriteFileAttrClearsTheTree() throws Exception {
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        Host host = new Host(dir);
        Path file = write(host.install.resolve("t/a/f.txt"), "x");
        for (Path p : new Path[] {file, file.getParent(), file.getParent().getParent()}) {
            // The file and both of its directories start at rwxrwxrwx.
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxrwxrwx"));
        }
        RemoveOthersGroupWriteFileAttr bean = host.add(new RemoveOthersGroupWriteFileAttr());
        bean.setFileToDirPaths(new String[] {"$P(absoluteInstallLocation)/t"});
        bean.execute(null);
        for (Path p : new Path[] {file, file.getParent(), file.getParent().getParent()}) {
            // Group and others lose write on every level, including the directory t itself:
            // rwxrwxrwx becomes rwxr-xr-x, and the read and execute bits are kept.
            assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(p)), p.toString());
        }
    }

    /** A previous install whose proxy jar holds MuseProxy.VERSION. */
    static void proxyJar(Path previous, String version) throws Exception {
        // Compiles a one-class MuseProxy with the given VERSION at run time. This needs a JDK,
        // since getSystemJavaCompiler has no compiler on a bare runtime.
        Path src = write(previous.resolve("src/com/soldetix/muse/proxy/core/MuseProxy.java"),
                "package com.soldetix.muse.proxy.core; public class MuseProxy { public static final String VERSION = \"" + version + "\"; }");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", previous.resolve("classes").toString(), src.toString());
        Files.createDirectories(previous.resolve("proxy/lib"));
        // The jar holds only the compiled class, at the path the version bean reads from
        // proxy/lib/museproxy.jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(previous.resolve("proxy/lib/museproxy.jar").toFile()))) {
            jar.putNextEntry(new JarEntry("com/soldetix/muse/proxy/core/MuseProxy.class"));
            jar.write(Files.readAllBytes(previous.resolve("classes/com/soldetix/muse/proxy/core/MuseProxy.class")));
        }
    }

    @Test
    void installLocationFromTheRegistryGivesTheInstalledVersions() throws Exception {
        Host host = new Host(dir);
        Path previous = dir.resolve("previous");
        proxyJar(previous, "5.0.0.4");
        // The second row's first value equals the uid the product stub returns, so its location
        // (the previous install) is the one expected. The first row does not match.
        write(dir.resolve("vpd.script"), "INSERT INTO VALUES('other','/x',\nINSERT INTO VALUES('333a20b','" + previous + "','5.0.0.4')\n");
        host.services.putService("productService", (ProductService) (url, bean, property) -> "333a20b");
        // The registry location is dir/vpd, beside which vpd.script was written.
        host.services.putService("registryService", (RegistryService) () -> dir.resolve("vpd").toString());
        host.services.putService("legacyregistryService", new LegacyRegistryService() {
            public void initializeRegistry() {
            }

            public LegacySoftwareObject getNewestSoftwareObject(String uid) throws ServiceException {
                // The legacy registry always fails, so the location has to come from the script
                // and isUpgradeBasedOnLegacy stays false.
                throw new ServiceException("no vpd.properties");
            }
        });
        InstallLocationFromVPDRegistry location = new InstallLocationFromVPDRegistry();
        location.setBeanId("installLocationFromVPDRegistry");
        host.add(location).execute(null);
        assertEquals(previous.toString(), location.getInstallLocation());
        assertTrue(location.isMuseInstalled());
        assertFalse(Util.isUpgradeBasedOnLegacy());

        GetVersionWizardBean version = host.add(new GetVersionWizardBean());
        version.build(new WizardBuilderSupport());
        assertEquals(ICECore.getVersion(), version.getICEVersion());
        // The formatted proxy version comes from the build under test, while the installed ones
        // come from the jar compiled above.
        assertEquals("5.1 Build 02", version.getFormattedProxyVersion());
        assertEquals("5.0.0.4", version.getInstalledProxyVersion());
        assertEquals("5.0 Build 04", version.getInstalledProxyVersionFormatted());
    }

    @Test
    void customDialogWritesTheInstallLocationOption() throws Exception {
        Host host = new Host(dir);
        host.services.putService("productService", (ProductService) (url, bean, property) -> "/opt/muse");
        CustomDialogMP dialog = host.add(new CustomDialogMP());
        // Entry set 0 quotes the location the product service returns; entry set 1 uses the
        // dialog's own template value instead.
        assertEquals("-P installLocation=\"/opt/muse\"", dialog.getOptionsTemplateEntries(0)[0].getValue());
        assertEquals("-P installLocation=" + dialog.getOptionsFileTemplateValueStr(), dialog.getOptionsTemplateEntries(1)[0].getValue());
    }
}
