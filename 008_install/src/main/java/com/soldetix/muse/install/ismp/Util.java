/*
 * Static helpers used by the installer beans both at build time and at install time. At build time
 * a WizardBuilderSupport is present and the packaging helpers add classes and files; at install
 * time support is null and they do nothing. All logging funnels through log, which writes to the
 * bean's wizard log or to standard error. Two pieces of static state live for the whole JVM: the
 * lazily created class loader, and the legacy-upgrade flag that one bean sets and others read.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Helpers shared by the installer beans: logging, build-time packaging, the class loader for the
 * bundled jars, files and versions. Services and beans may be null, as in the standalone mains.
 */
public class Util {

    /** Set on the command line of the installer builder, so beans can tell build from install. */
    public static final String BUILD_TIME_PROPERTY = "com.soldetix.muse.install.buildTime";

    /**
     * Created on first use by getCustomClassLoader and kept for the rest of the JVM; every URL
     * added goes into this one loader.
     */
    private static CustomURLClassLoader customClassLoader = null;
    /**
     * Static, so the choice made by one bean is seen by every other bean in the same run; false
     * until set.
     */
    private static boolean upgradeBasedOnLegacy = false;

    public static void processException(WizardServices services, Object bean, Throwable t, String level) {
        StringWriter sw = new StringWriter();
        // The whole stack trace, not just the message, goes into the log.
        t.printStackTrace(new PrintWriter(sw));
        log(bean, level, sw.toString());
    }

    public static void logEvent(WizardServices services, Object bean, String level, String message, Throwable t) {
        // Appends the throwable's toString after ": "; with no throwable the message is logged
        // unchanged.
        log(bean, level, message + (t == null ? "" : ": " + t));
    }

    public static void logWizardEvent(Object bean, String message) {
        log(bean, "msg", message);
    }

    private static void log(Object bean, String level, String message) {
        // A WizardBean writes to the wizard's own log. Any other object, including null, falls
        // back to standard error as "level: message".
        if (bean instanceof WizardBean) {
            ((WizardBean) bean).logEvent(bean, level, message);
        } else {
            System.err.println(level + ": " + message);
        }
    }

    /** A dialog where there is a screen and a wizard, otherwise a line on the error stream. */
    public static void showMessage(WizardServices services, String title, String message) {
        // Headless or serviceless runs, such as the standalone mains, never open a dialog.
        if (services == null || GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
        } else {
            // Only a title of exactly "ERROR" gets the error icon; every other title is shown as a
            // warning.
            JOptionPane.showMessageDialog(null, message, title,
                    "ERROR".equals(title) ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
        }
    }

    public static boolean isBuildTime() {
        // True only when the system property is set to "true", in any letter case; an unset
        // property or any other value means install time.
        return Boolean.getBoolean(BUILD_TIME_PROPERTY);
    }

    public static void addRequiredClass(WizardBean bean, WizardBuilderSupport support, String className) {
        // Without builder support, as at install time, this method and the two below do nothing.
        if (support != null) {
            support.putClass(className);
        }
    }

    public static void addRequiredPackage(WizardBean bean, WizardBuilderSupport support, String packageName) {
        if (support != null) {
            // The ".*" suffix asks the builder for the whole package rather than one class.
            support.putClass(packageName + ".*");
        }
    }

    public static void addRequiredArchiveAsFile(WizardBean bean, WizardBuilderSupport support, String path) {
        if (support != null) {
            support.putFile(path);
        }
    }

    /** The bean's own class and its BeanInfo, when it has one. */
    public static void addBeanLocalImports(WizardBean bean, WizardBuilderSupport support) {
        if (support == null || bean == null) {
            return;
        }
        support.putClass(bean.getClass().getName());
        try {
            // Follows the JavaBeans naming rule of class name plus "BeanInfo", looked up through
            // the class loader of Util via Class.forName.
            support.putClass(Class.forName(bean.getClass().getName() + "BeanInfo").getName());
        } catch (ClassNotFoundException e) {
            // this bean has no BeanInfo
        }
    }

    public static void addURLToCustomClassLoader(URL url) {
        // A null URL is ignored. The cast holds because getCustomClassLoader only ever creates a
        // CustomURLClassLoader.
        if (url != null) {
            ((CustomURLClassLoader) getCustomClassLoader()).addURL(url);
        }
    }

    /** One loader for the jars bundled with the installer; it asks the installer's loader first. */
    public static synchronized ClassLoader getCustomClassLoader() {
        // Being synchronized, two beans racing here still end up sharing one loader.
        if (customClassLoader == null) {
            // Starts with no URLs; jars are added later through addURLToCustomClassLoader.
            customClassLoader = new CustomURLClassLoader(new URL[0], Util.class.getClassLoader());
        }
        return customClassLoader;
    }

    /** The file name of a path, e.g. "iceutil.jar" for "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar". */
    public static String getShortPath(String path) {
        // Uses whichever separator comes last, so mixed paths work: "a\\b/c.jar" gives "c.jar".
        // With no separator the index is -1, plus one is 0, and the whole path comes back.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    public static String convertPath(String path) {
        // null passes through; only forward slashes change, so "a/b" becomes "a\\b".
        return path == null ? null : path.replace('/', '\\');
    }

    public static void copyFile(String from, String to) throws IOException {
        // An existing target is overwritten; a missing source throws.
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static FileAttributes getFileAttributes(WizardServices services, Object bean, File file) throws IOException {
        FileAttributes fa = new FileAttributes();
        // Throws UnsupportedOperationException where the file system has no POSIX permissions, as
        // on Windows.
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file.toPath());
        for (PosixFilePermission p : perms) {
            // Each permission maps to the bit of its enum position: OWNER_READ is 1, OWNER_WRITE
            // 2, OWNER_EXECUTE 4, and so on up to OTHERS_EXECUTE at 256.
            fa.setAttributeState(1 << p.ordinal(), true);
        }
        return fa;
    }

    public static void setFileAttributes(WizardServices services, Object bean, File file, FileAttributes fa) throws IOException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission p : PosixFilePermission.values()) {
            // Reads the same bits that getFileAttributes sets. A set bit adds that permission, and
            // every permission whose bit is clear is removed by the call below.
            if (fa.getAttributeState(1 << p.ordinal())) {
                perms.add(p);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), perms);
    }

    /**
     * "5.1.0.2" gives "5.1 Build 02"; the proxy formats its version the same way. Input with
     * fewer than four numbers is returned as it is.
     */
    public static String getFormattedMuseProxyVersion(String version) {
        if (version == null) {
            return null;
        }
        List<Integer> tokens = new ArrayList<Integer>();
        StringBuilder token = new StringBuilder();
        // Runs one step past the end, where '\0' marks the end so that the last number is flushed.
        for (int i = 0; i <= version.length(); i++) {
            char c = i < version.length() ? version.charAt(i) : '\0';
            // A dot with an empty token, as with a leading or doubled dot, falls through to the
            // final else and stops the scan.
            if ((c == '.' || c == '\0') && token.length() > 0) {
                try {
                    tokens.add(Integer.valueOf(token.toString()));
                } catch (NumberFormatException e) {
                    // too large for an int: dropped
                }
                token.setLength(0);
            } else if (c != '\0' && Character.isDigit(c)) {
                token.append(c);
            } else {
                // Any other character ends parsing: "5.1.0-beta" keeps 5, 1 and 0, and with only
                // three numbers it is returned unchanged.
                break;
            }
        }
        if (tokens.size() < 4) {
            return version;
        }
        return tokens.get(0) + "." + tokens.get(1) + " Build " + tokens.get(2) + tokens.get(3);
    }

    /** The product's UID, as the product service knows it. */
    public static String getUID(ProductService productService, RegistryService registryService) throws ServiceException {
        // String.valueOf turns a missing property into the text "null".
        return String.valueOf(productService.getProductBeanProperty("/product.xml", null, "uid"));
    }

    /**
     * The location recorded for the product in the registry file (its "'uid','location'," line),
     * or "" when there is none.
     */
    public static String getInstallLocation(ProductService productService, RegistryService registryService) throws ServiceException, IOException {
        // The registry is read as plain text from the path of the VPD file with ".script"
        // appended.
        File script = new File(registryService.getVpdFileName() + ".script");
        if (!script.exists()) {
            return "";
        }
        // For uid abc the key is 'abc',' and a line containing 'abc','/opt/muse', yields
        // /opt/muse, the text up to the next "',". The first line with a complete match wins.
        String key = "'" + getUID(productService, registryService) + "','";
        try (BufferedReader br = new BufferedReader(new FileReader(script))) {
            for (String line; (line = br.readLine()) != null; ) {
                int pos = line.indexOf(key);
                int end = pos == -1 ? -1 : line.indexOf("',", pos + key.length());
                if (end != -1) {
                    return line.substring(pos + key.length(), end);
                }
            }
        }
        return "";
    }

    public static void setUpgradeBasedOnLegacy(boolean value) {
        upgradeBasedOnLegacy = value;
    }

    public static boolean isUpgradeBasedOnLegacy() {
        return upgradeBasedOnLegacy;
    }
}
