/*
 * Detects whether the Muse Proxy service is installed and, when it is, removes it during
 * uninstall. detectServices picks the platform, builds one platform-specific MuseService from the
 * bean properties and records whether that service reports itself active for uninstall; entered
 * uses the result to decide whether the panel is shown. The removal runs from customQueryExit,
 * which is guarded to run once, or from execute, and on non-Windows systems it can end with a
 * shared clean-up step. Admin rights are looked up through the security service and cached.
 * Non-admins skip the removal, and if a service is installed every later sibling bean is
 * deactivated.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.MuseService;
import com.soldetix.muse.install.ismp.MuseServiceNonWindows;
import com.soldetix.muse.install.ismp.MuseServiceWindows9x;
import com.soldetix.muse.install.ismp.MuseServiceWindowsNon9x;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;

import java.util.regex.Matcher;

/**
 * Title: MuseProxyUninstallServicePanel
 * Description: custom panel for uninstalling the MuseProxy service
 */
public class ProxyUninstallServicePanel extends WizardPanel {

  /**
   * Re-detected on every detectServices call, and set lazily by checkMayContinue when still null.
   */
  private MusePlatform musePlatform = null;

  /**
   * Result of the last detectServices run, exposed as a read-only bean property.
   */
  private boolean foundInstalledMuseService = false;

  // rc.local file name
  private String rc_local_FileName = "";
  // lines for the rc.local file
  private String[] rc_local_update_lines = new String[0];

  private String nonWindowsServicesFileName = "";
  /**
   * Default value copied into the static MuseServiceNonWindows field on each non-Windows detection
   * unless the bean property overrides it.
   */
  private String nonWindowsServicesFileNameNew = "/etc/init.d/museproxy";
  

  private String nonWindowsServicesLauncherFileName = "";
  private String nonWindowsServicesStopperFileName = "";

// windows services identification values
  public static final String PROXY_SERVICE_NAME = "Muse Proxy";
  /**
   * These identification values come from bean properties and are passed unchanged into the
   * service constructors in detectServices; the detected platform decides which ones are used.
   */
  private String ProxyServerFeatureUID = "";
  private String ProxyServiceWindowsIdentifier = "";
  private String[] ProxyServiceWindowsNon9xInstallCommand = {""};
  private String[] ProxyServiceWindowsNon9xUninstallCommand = {""};
  private String ProxyServiceNonWindowsIdentifier = "";
  private String ProxyServiceWindows9xCommand = "";

  private MuseService proxyServerMuseService = null;

  /**
   * After detectServices this holds only the proxy service; it is empty before the first
   * detection.
   */
  protected MuseService[] museServices = new MuseService[0];

  /**
   * Extra class names that build packs into the installer in addition to
   * ProductInstalledCondition.
   */
  private String[] requiredClassNames = new String[0];

  // labels for the tree options
  protected String uninstallServicesLabel = "";

  protected String busyMessage = "";

  /**
   * Cache used by entered: the Performed flag says whether the Value is already known, so a
   * detection done or forced before entering is not repeated.
   */
  private boolean enteringVerificationValue = false;
  private boolean enteringVerificationPerformed = false;

  /**
   * Copied into MuseServiceNonWindows.inittabFileLocation on each non-Windows detection.
   */
  public String inittabFileLocation = "/etc/inittab";


  private String notAdminMessage = "You do not have Administrator rights. Operations involving Muse Services cannot be executed (install/uninstall/start/stop).";


  private String notAdminServicesInstructionsWindows = "";
  private String notAdminServicesInstructionsLinux = "";


  /**
   * Runs detection only when no result is cached; checkMayContinue can pre-set this cache to true
   * to force the panel to be shown.
   */
  protected void enteringVerification()
  {
    if( !enteringVerificationPerformed)
    {
      enteringVerificationPerformed = true;
      enteringVerificationValue = detectServices();
    }
  }


  /**
   * Shows the panel only when an installed service was found, or when checkMayContinue forced it
   * for a non-admin. The flag is cleared afterwards so the next entry detects again instead of
   * reusing the old answer.
   */
  public boolean entered( WizardBeanEvent event)
  {
    boolean value = false;

    enteringVerification();
    value = enteringVerificationValue;
    enteringVerificationPerformed = false;

    if( value)
    {
      // Fired only on the path where the panel is shown, never when it is skipped.
      propertyChanged( "custom_entered");
    }

    return value;
  }

  /**
   * Non-admin users leave without any uninstall work. For admins the disable_next_button and
   * enable_next_button property changes bracket the customQueryExit call.
   */
  public boolean queryExit( WizardBeanEvent event )
  {
    if (getIsAdmin()) {
      propertyChanged("disable_next_button");
      boolean value = customQueryExit(event);
      propertyChanged("enable_next_button");
      return value;
    }
    return true;
  }

  /**
   * Returns false only when the user lacks admin rights while at least one service reports
   * serverStatus true. In that case it fixes the entered() cache to true, so the panel is shown,
   * and deactivates every sibling bean that follows this one in the wizard tree.
   */
  private boolean checkMayContinue() {
    if(musePlatform == null) {
      musePlatform = MusePlatform.detectPlatform(this);
    }
    // Refreshes museServices so that serverStatus reflects the current system.
    detectServices();

    boolean anyServiceInstalled = false;
    // Scans backwards and stops at the first installed service; with the single proxy service this
    // is one check.
    for (int i = museServices.length-1; i >= 0; i--) {
      if (museServices[i].serverStatus) {
        anyServiceInstalled = true;
        break;
      }
    }

    if (anyServiceInstalled && !getIsAdmin()) {
      // not admin but some service(s) already installed: deactivate the following beans
      enteringVerificationValue = true;
      enteringVerificationPerformed = true;
      WizardTree wt = getWizardTree();
      WizardBean wb = this;
      for (wb = wt.getNextSibling(wb) ; wb != null; wb = wt.getNextSibling(wb))
      {
        wb.setActive(false);
      }
      return false;
    }
    return true;
  }


  public boolean queryEnter(WizardBeanEvent event) {
    // The result is ignored; the call matters for its side effects on the entry cache and the
    // following beans, which happen before the framework decides on entry.
    checkMayContinue();

    return super.queryEnter(event);
  }

  /**
   * Makes customQueryExit run the uninstall at most once per panel instance, because exited calls
   * queryExit again.
   */
  private boolean customQueryExitRan = false;

  public boolean customQueryExit( WizardBeanEvent e )
  {
    if (customQueryExitRan) {
      return true;
    }

    customQueryExitRan = true;

    uninstallCurrentServices();
    return true; // we can exit this panel
  }

  /**
   * Both conditions rerun detectServices, so the state is fresh when uninstallCurrentServices
   * reads it. This path is not guarded by customQueryExitRan.
   */
  public void execute( WizardBeanEvent event )
  {
    if( !detectServices() || !checkMayContinue()) // check to make sure something to uninstall
    {
      // the wizard should have prevented this bean from being run
      // if no services were found
      return;
    }

    uninstallCurrentServices();
  }

  /**
   * For admins this re-invokes customQueryExit, which returns at once after its first run.
   */
  public void exited( WizardBeanEvent event )
  {
    // make sure the changes are committed
    queryExit( null);
  }

  /**
   * Clears the installing flag and calls update on each service that reports
   * isActiveForUninstallSetup. Afterwards, on non-Windows systems, the shared clean-up runs only
   * when every entry in museServices has its uninstall tree active; an empty array counts as all
   * active.
   */
  private void uninstallCurrentServices()
  {
    for( int i = 0; i < museServices.length; i++)
    {
      if( museServices[i].isActiveForUninstallSetup())
      {
        museServices[i].installing = false;
        museServices[i].update();
      }
    }

    //find whether are uninstalling all services
    boolean uninstallAllServices = true;
    for( int i = 0; i < museServices.length; i++)
    {
      if( !museServices[i].currentUninstallTreeActiveStatus)
      {
        uninstallAllServices = false;
        break;
      }
    }

    // clean up after uninstalling the services
    if( uninstallAllServices && musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
    {
      // The rc files are selected for the proxy product before clean-up, the same selection
      // detectServices makes before it constructs the service.
      MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);
      MuseServiceNonWindows.cleanUpAfterServiceUninstall( this);
    }
  }

  /**
   * Returns true when the newly built proxy service is active for uninstall. Every call re-detects
   * the platform, replaces the service object and resets foundInstalledMuseService, so the result
   * is recomputed each time.
   */
  protected boolean detectServices()
  {
    musePlatform = MusePlatform.detectPlatform(this);

    // setup the temporary muse service object
    if( musePlatform == MusePlatform.WINDOWS_9x_PLATFORM)
    {
      proxyServerMuseService = new MuseServiceWindows9x( this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
                                                                 0,
                                                                 ProxyServiceWindowsIdentifier,
                                                                 ProxyServiceWindows9xCommand);
    }
    else if( musePlatform == MusePlatform.WINDOWS_Non_9x_PLATFORM)
    {
      proxyServerMuseService = new MuseServiceWindowsNon9x(this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
                                                           0,
                                                           ProxyServiceWindowsIdentifier, ProxyServiceWindowsNon9xInstallCommand,
                                                           ProxyServiceWindowsNon9xUninstallCommand);
    }
    else if( musePlatform == MusePlatform.NON_WINDOWS_PLATFORM)
    {
      // pass the file settings to the non-windows service
      MuseServiceNonWindows.nonWindowsServicesFileName = nonWindowsServicesFileName;
      MuseServiceNonWindows.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
      MuseServiceNonWindows.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
      MuseServiceNonWindows.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
      //some additional setting
      MuseServiceNonWindows.inittabFileLocation = inittabFileLocation;

      // These static assignments apply class-wide to MuseServiceNonWindows and are all made before
      // the instance below is created.
      MuseServiceNonWindows.setRcFiles(MuseServiceNonWindows.ProductService.proxy);

      proxyServerMuseService = new MuseServiceNonWindows(this, PROXY_SERVICE_NAME, ProxyServerFeatureUID,
                                                         0,
                                                         ProxyServiceNonWindowsIdentifier);
    }

    museServices = new MuseService[]{proxyServerMuseService};

    // check that the service is installed and active
    for( int i = 0; i < museServices.length; i++)
    {
        museServices[i].detectServerStatus(); // check that the service is installed
        museServices[i].detectInstalledTreeActiveStatus(); // find whether we installed the muse tree for this service
        museServices[i].detectCurrentUninstallTreeActiveStatus(); // find whether the uninstall tree is active for this service
    }

    // will we show this panel? no services installed means we should not be there
    // find if any services have been installed
    foundInstalledMuseService = false;

    // Stops at the first service active for uninstall. Panel visibility depends on this status,
    // not on serverStatus alone.
    for( int i = 0; (i < museServices.length) && !foundInstalledMuseService ; i++)
    {
        if( museServices[i].isActiveForUninstallSetup())
        {
          foundInstalledMuseService = true;
        }
    }

    // we make sure that we do NOT enter on this panel if no services are installed
    if( !foundInstalledMuseService)
    {
      return false;
    }

    return true;
  }

  /**
   * Packs into the build the installer services and classes the panel needs at run time.
   */
  public void build( WizardBuilderSupport builder )
  {
    super.build(builder);

    builder.putRequiredService("registryService"); // we need these services
    builder.putRequiredService("productService");
    builder.putRequiredService("win32RegistryService");
    builder.putRequiredService("securityService"); // need to check if current user is admin to be able to install/uninstall/start/stop services
    builder.putRequiredService("fileService");
    builder.putRequiredService("systemUtilService");

    // make sure nothing is left out
    Util.addRequiredClass( this, builder, ProductInstalledCondition.class.getName());

    // make sure everything gets to the target machine
    // add the extra required classes to the build
    for( int i = 0; i < requiredClassNames.length; i++)
    {
      Util.addRequiredClass( this, builder, requiredClassNames[i]);
    }
  }

  // custom getters and setters
  public void setProxyServerFeatureUID(String ProxyServerFeatureUID)
  {
    this.ProxyServerFeatureUID = ProxyServerFeatureUID;
  }
  public String getProxyServerFeatureUID()
  {
    return ProxyServerFeatureUID;
  }

  public void setProxyServiceWindowsIdentifier(String proxyServiceWindowsIdentifier) {
    ProxyServiceWindowsIdentifier = proxyServiceWindowsIdentifier;
  }

  public String getProxyServiceWindowsIdentifier() {
    return ProxyServiceWindowsIdentifier;
  }

  public void setProxyServiceNonWindowsIdentifier(String proxyServiceNonWindowsIdentifier) {
    ProxyServiceNonWindowsIdentifier = proxyServiceNonWindowsIdentifier;
  }

  public String getProxyServiceNonWindowsIdentifier() {
    return ProxyServiceNonWindowsIdentifier;
  }

  public void setProxyServiceWindows9xCommand(String proxyServiceWindows9xCommand) {
    ProxyServiceWindows9xCommand = proxyServiceWindows9xCommand;
  }

  public String getProxyServiceWindows9xCommand() {
    return ProxyServiceWindows9xCommand;
  }

  public String[] getRequiredClassNames() {
    return requiredClassNames;
  }

  public void setRequiredClassNames( String[] requiredClassNames) {
    this.requiredClassNames = requiredClassNames;
  }

  public void setNonWindowsServicesFileName(String nonWindowsServicesFileName)
  {
    this.nonWindowsServicesFileName = nonWindowsServicesFileName;
  }

  public String getNonWindowsServicesFileName()
  {
    return nonWindowsServicesFileName;
  }

  public boolean isFoundInstalledMuseService() {
    return foundInstalledMuseService;
  }

  public String getRc_local_FileName() {
    return rc_local_FileName;
  }

  public void setRc_local_FileName(String rc_local_FileName) {
    this.rc_local_FileName = rc_local_FileName;
  }

  public String[] getRc_local_update_lines() {
    return rc_local_update_lines;
  }

  public void setRc_local_update_lines(String[] rc_local_update_lines) {
    this.rc_local_update_lines = rc_local_update_lines;
  }

  public void setProxyServiceWindowsNon9xInstallCommand(String[] proxyServiceWindowsNon9xInstallCommand)
  {
    this.ProxyServiceWindowsNon9xInstallCommand = proxyServiceWindowsNon9xInstallCommand;
  }

  public String[] getProxyServiceWindowsNon9xInstallCommand()
  {
    return ProxyServiceWindowsNon9xInstallCommand;
  }

  public void setProxyServiceWindowsNon9xUninstallCommand(String[] proxyServiceWindowsNon9xUninstallCommand)
  {
    this.ProxyServiceWindowsNon9xUninstallCommand = proxyServiceWindowsNon9xUninstallCommand;
  }

  public String[] getProxyServiceWindowsNon9xUninstallCommand()
  {
    return ProxyServiceWindowsNon9xUninstallCommand;
  }

  public String getUninstallServicesLabel()
  {
    return uninstallServicesLabel;
  }

  public void setUninstallServicesLabel(String uninstallServicesLabel)
  {
    this.uninstallServicesLabel = uninstallServicesLabel;
  }

  public String getBusyMessage()
  {
    return busyMessage;
  }

  public void setBusyMessage(String busyMessage)
  {
    this.busyMessage = busyMessage;
  }

  public String getInittabFileLocation()
  {
    return inittabFileLocation;
  }

  public void setInittabFileLocation( String inittabFileLocation)
  {
        this.inittabFileLocation = inittabFileLocation;
  }

  public String getNotAdminMessage()
  {
    return notAdminMessage;
  }

  public void setNotAdminMessage(String notAdminMessage)
  {
    this.notAdminMessage = notAdminMessage;
  }

  /**
   * Tri-state cache: -1 not yet known, 1 admin, 0 not admin.
   */
  private int isAdmin = -1;

  /**
   * Asks the security service once and caches the answer. If the lookup throws ServiceException,
   * the warning is reported, isAdmin stays -1 and false is returned, so the next call asks again.
   */
  public boolean getIsAdmin() {
    if (isAdmin == -1) {
      try {
        SecurityService securityService = (SecurityService) getService("securityService");
        boolean isAdministrator = securityService.isCurrentUserAdmin();
        if (isAdministrator) {
          isAdmin = 1;
        } else {
          isAdmin = 0;
        }
      }
      catch (ServiceException e) {
        Util.processException( getServices(), this, e, "wrn" );
      }
    }
    return (isAdmin == 1);
  }

  public String getNotAdminServicesInstructionsWindows()
  {
     return notAdminServicesInstructionsWindows;
  }

  public void setNotAdminServicesInstructionsWindows(String notAdminServicesInstructions)
  {
     this.notAdminServicesInstructionsWindows = notAdminServicesInstructions;
  }

  public String getNotAdminServicesInstructionsLinux()
  {
     return notAdminServicesInstructionsLinux;
  }

  public void setNotAdminServicesInstructionsLinux(String notAdminServicesInstructionsLinux)
  {
     this.notAdminServicesInstructionsLinux = notAdminServicesInstructionsLinux;
  }

  /**
   * Fills the placeholders in the not-admin instructions for the current platform. On non-Windows
   * it replaces ${USER_HOME} with user.home, elsewhere ${User Name} with user.name, and on both it
   * replaces ${MUSE_HOME} with the resolved absoluteInstallLocation. For example, with user.home
   * /home/user, "see ${USER_HOME}/x" becomes "see /home/user/x".
   */
  public String getNotAdminServicesInstructions() {
    String instr = "";
     musePlatform = MusePlatform.detectPlatform(this);
     if(musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
       instr =  notAdminServicesInstructionsLinux;
       String userHome = System.getProperty("user.home");
       // The pattern escapes the dollar sign and braces so that the placeholder is matched
       // literally.
       instr = instr.replaceAll("\\$\\{USER_HOME\\}", userHome);
     }
     else {
       instr = notAdminServicesInstructionsWindows;
       instr = instr.replaceAll("\\$\\{User Name\\}", System.getProperty("user.name"));
     }
     // quote the install path so backslashes in Windows paths are kept
     String museHome = getServices().resolveString("$P(absoluteInstallLocation)");
     instr = instr.replaceAll("\\$\\{MUSE_HOME\\}", museHome == null ? null : Matcher.quoteReplacement(museHome));
     return instr;
  }

  public String getNonWindowsServicesLauncherFileName() {
     return nonWindowsServicesLauncherFileName;
  }

  public void setNonWindowsServicesLauncherFileName( String nonWindowsServicesLauncherFileName) {
     this.nonWindowsServicesLauncherFileName = nonWindowsServicesLauncherFileName;
  }

  public String getNonWindowsServicesStopperFileName() {
     return nonWindowsServicesStopperFileName;
  }

  public void setNonWindowsServicesStopperFileName( String nonWindowsServicesStopperFileName) {
     this.nonWindowsServicesStopperFileName = nonWindowsServicesStopperFileName;
  }

  public String getNonWindowsServicesFileNameNew() {
     return nonWindowsServicesFileNameNew;
  }

  public void setNonWindowsServicesFileNameNew( String nonWindowsServicesFileNameNew) {
     this.nonWindowsServicesFileNameNew = nonWindowsServicesFileNameNew;
  }
}
