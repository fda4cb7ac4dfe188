package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.core.ICECore;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class GetVersionWizardBean extends WizardBean {

    private String ICEVersion = "";
    private java.lang.ClassLoader customClassLoader = null;
    private java.lang.Class museProxy = null;
    private String proxyVersion = "";
    private java.lang.String installedProxyVersionFormatted = null;
    private java.lang.String installedProxyVersion = null;
    private java.lang.String formattedProxyVersion = null;
    private java.lang.String installedIceVersion = null;
    boolean executedExecuteFunction = false;

    public void execute(WizardBeanEvent event) {
        // The flag makes execute run its body at most once per bean instance; the body only sets
        // the flag.
        if (executedExecuteFunction) {
            return;
        }
        executedExecuteFunction = true;
    }
    //the wizard requires this files
    private static String[] requiredArchiveNames = {
        "$A(MUSE_INSTALL_HOME)/beans/lib/museproxy.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar"
    };

    public void build(WizardBuilderSupport builder) {
        super.build(builder);

        // Read at build time from the ICECore class on the builder's classpath, not from the
        // target machine.
        ICEVersion = ICECore.getVersion();
        proxyVersion = "5.1.0.2";

        //add required files into installer.
        for (int i = 0; i < requiredArchiveNames.length; i++) {
            // Entries are replaced in place in the static array, so after the first build the
            // array holds resolved paths rather than the $A(...) forms.
            requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, builder, requiredArchiveNames[i]);
        }

    }

    public String getICEVersion() {
        return ICEVersion;
    }

    public void setICEVersion(String s) {
        this.ICEVersion = s;
    }

    public String getProxyVersion() {
        return proxyVersion;
    }

    public void setProxyVersion(String v) {
        this.proxyVersion = v;
    }

    public String getInstalledProxyVersion() {
        if (installedProxyVersion != null) {
            return installedProxyVersion;
        }
        installedProxyVersion = "0.0.0.1";//default value.

        try {
            String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

            File archiveFile = new File(installLocation + "/proxy/lib/museproxy.jar");
            URL url = new URL("file:" + archiveFile.getAbsolutePath());

            File iceUtilFile = new File(installLocation + "/proxy/lib/iceutil.jar");
            URL iceUtilUrl = new URL("file:" + iceUtilFile.getAbsolutePath());

            // The proxy jar and iceutil.jar share one loader, so MuseProxy can resolve classes it
            // needs from iceutil.jar.
            URLClassLoader customClassLoader = new URLClassLoader(new URL[]{url, iceUtilUrl});

            // Passing true runs MuseProxy's static initializer from the installed jar before its
            // field is read.
            Class museProxy = Class.forName("com.soldetix.muse.proxy.core.MuseProxy", true, customClassLoader);
            Field version = museProxy.getField("VERSION");
            // getField finds only public fields; for a static field the argument to get is
            // ignored, and for an instance field get throws, which leaves the default.
            installedProxyVersion = (String) version.get("String");

        } catch (Exception e) {
        }
        return installedProxyVersion;
    }

    public String getFormattedProxyVersion() {
        if (formattedProxyVersion != null) {
            return formattedProxyVersion;
        }
        formattedProxyVersion = "0.0 Build 01";//default value.
        // The default set on the line above is always overwritten by the Util result; because the
        // result is stored, a later setProxyVersion does not change what this getter returns.
        formattedProxyVersion = Util.getFormattedMuseProxyVersion(proxyVersion);
        return formattedProxyVersion;
    }

    /**
     * Formats the installed proxy version, looking it up through getInstalledProxyVersion
     * if it has not been read yet.
     */
    public String getInstalledProxyVersionFormatted() {
        if (installedProxyVersionFormatted != null) {
            return installedProxyVersionFormatted;
        }
        installedProxyVersionFormatted = "0.0 Build 01";//default value.
        // May trigger the class-loading lookup in getInstalledProxyVersion if that getter has not
        // run yet.
        installedProxyVersionFormatted = Util.getFormattedMuseProxyVersion(getInstalledProxyVersion());
        return installedProxyVersionFormatted;
    }

    public String getInstalledIceVersion() {
        if (installedIceVersion != null) {
            return installedIceVersion;
        }
        installedIceVersion = "0.0.0.1";//default value.

        try {
            String installLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

            // The installed ICE jars are looked up under use/ice/lib, not under proxy/lib as the
            // proxy jars are.
            File iceJarFile = new File(installLocation + "/use/ice/lib/ice.jar");
            File iceUtilFile = new File(installLocation + "/use/ice/lib/iceutil.jar");
            File cliFile = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");

            ClassLoader customClassLoader = new URLClassLoader(new URL[]{iceJarFile.toURI().toURL(), iceUtilFile.toURI().toURL(), cliFile.toURI().toURL()});

            Class museIceCore = Class.forName("com.soldetix.ice.core.ICECore", true, customClassLoader);

            // A null parameter-type array selects the no-argument getVersion; since it is static,
            // the target passed to invoke is ignored, and a null result makes toString throw,
            // which keeps the default.
            Method getVersion = museIceCore.getMethod("getVersion", null);
            installedIceVersion = getVersion.invoke(museIceCore, null).toString();

        } catch (Exception e) {
        }
        return installedIceVersion;
    }
}
