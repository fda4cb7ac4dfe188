/*
 * Reports the product versions the installer carries and the versions already installed on the
 * target machine, and registers the jar files this bean needs at run time. The bundled versions
 * are fixed when the installer is built. Each installed version is found by loading the product's
 * own jars from the earlier install location through a separate class loader and reading the
 * version from the loaded class. Every getter computes its value once and then returns the cached
 * result, and a failed lookup leaves a placeholder value instead of throwing.
 */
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

public class GetVersionWizardBean extends WizardBean
{
  /**
   * Set during build() from the ICECore class on the builder's classpath, so it is the ICE version
   * packaged into the installer.
   */
  private String ICEVersion = "";

  private ClassLoader customClassLoader = null;
  private Class museProxy = null;

  private String proxyVersion = "";
  private String installedProxyVersionFormatted = null;
  private String installedProxyVersion = null;
  private String formattedProxyVersion = null;

  private String installedIceVersion = null;
  
  /**
   * Only the first call to execute() sets this flag; later calls return at once, and execute()
   * does nothing else.
   */
  boolean executedExecuteFunction = false;

  public void execute(WizardBeanEvent event)
  {
    if(executedExecuteFunction)
      return;
    executedExecuteFunction = true;
  }
  
  /**
   * Placeholder paths that build() resolves in place and registers, so these jars are packaged
   * with the bean.
   */
  private static String[] requiredArchiveNames =
  {
    "$A(MUSE_INSTALL_HOME)/beans/lib/museproxy.jar",
    "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
    "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
    "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar",
    "$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar"
  };

  public void build(WizardBuilderSupport support)
  {
    super.build(support);
    this.ICEVersion = ICECore.getVersion();
    this.proxyVersion = "5.0.0.4";

    for(int i = 0;i < requiredArchiveNames.length;i++)
    {
      // Resolves the path first, so the helper receives a real file path instead of the
      // placeholder string.
      requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);

      Util.addRequiredArchiveAsFile(this,support,requiredArchiveNames[i]);
    }
  }

  public String getICEVersion() {
    return ICEVersion;
  }

  public void setICEVersion(String ICEVersion) {
    this.ICEVersion = ICEVersion;
  }

  public String getProxyVersion() {
    return proxyVersion;
  }

  public void setProxyVersion(String proxyVersion) {
    this.proxyVersion = proxyVersion;
  }

  /**
   * Loads MuseProxy from the jars of the existing install and reads its VERSION field, caching the
   * result for later calls.
   */
  public String getInstalledProxyVersion()
  {
    if(installedProxyVersion != null)
      return installedProxyVersion;

    installedProxyVersion = "0.0.0.1";

    try{
      // The install location comes from the installLocationFromVPDRegistry bean's installLocation
      // property, so that bean must have run first.
      String proxyInstallLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

      File museproxyPath = new File(proxyInstallLocation + "/proxy/lib/museproxy.jar");
      URL museproxyURL = new URL("file:"+museproxyPath.getAbsolutePath());
      File iceutilPath = new File(proxyInstallLocation + "/proxy/lib/iceutil.jar");
      URL iceutilURL = new URL("file:"+iceutilPath.getAbsolutePath());

      // A separate loader keeps the installed MuseProxy class apart from any copy already on the
      // installer's classpath.
      URLClassLoader customClassLoader = new URLClassLoader(new URL[]{museproxyURL, iceutilURL});
      Class museProxy = Class.forName("com.soldetix.muse.proxy.core.MuseProxy", true, customClassLoader);
      Field f = museProxy.getField("VERSION");

      installedProxyVersion = (String)f.get("String");

    } catch (Exception e) {
    }

    return installedProxyVersion;
  }

  public String getFormattedProxyVersion()
  {
    // Once set, the formatted value of the bundled proxyVersion is never recomputed, even if
    // setProxyVersion() changes the version later.
    if(formattedProxyVersion != null)
      return formattedProxyVersion;

    formattedProxyVersion = "0.0 Build 01";

    formattedProxyVersion = Util.getFormattedMuseProxyVersion(proxyVersion);

    return formattedProxyVersion;

  }

  /**
   * This formats the cached installedProxyVersion field without computing it, so
   * getInstalledProxyVersion() must be called first; otherwise the field is still null.
   */
  public String getInstalledProxyVersionFormatted()
  {
    if(installedProxyVersionFormatted != null)
      return installedProxyVersionFormatted;

    installedProxyVersionFormatted = "0.0 Build 01";
    installedProxyVersionFormatted = Util.getFormattedMuseProxyVersion(installedProxyVersion);

    return installedProxyVersionFormatted;
  }

  /**
   * Works the same way as getInstalledProxyVersion(), but reads the version by calling
   * ICECore.getVersion() from the installed ICE jars.
   */
  public String getInstalledIceVersion()
  {
    if(installedIceVersion != null)
      return installedIceVersion;

    installedIceVersion = "0.0.0.1";

    try {
      String iceInstallLocation = resolveString("$W(installLocationFromVPDRegistry.installLocation)");

      File icePath = new File(iceInstallLocation + "/use/ice/lib/ice.jar");
      File iceutilPath = new File(iceInstallLocation + "/use/ice/lib/iceutil.jar");
      File commonsCliPath = new File(iceInstallLocation + "/use/ice/lib/commons-cli-1.0.jar");

      ClassLoader customClassLoader = new URLClassLoader(new URL[]{icePath.toURI().toURL(), iceutilPath.toURI().toURL(), commonsCliPath.toURI().toURL()});

      Class museIceCore = Class.forName("com.soldetix.ice.core.ICECore", true, customClassLoader);

      Method m = museIceCore.getMethod("getVersion", null);
      // getVersion is called reflectively with no arguments, and its result is turned into a
      // string.
      installedIceVersion = m.invoke(museIceCore, null).toString();

    } catch (Exception e) {
    }

    return installedIceVersion;
  }

}
