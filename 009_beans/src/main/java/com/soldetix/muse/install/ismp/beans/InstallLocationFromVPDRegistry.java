/*
 * Finds where an earlier copy of the product was installed and exposes that path as
 * installLocation. It first reads the newest legacy registry entry for the product's UID. Then it
 * asks the current registry for the install location. If that comes back empty on 64-bit Windows,
 * it looks for a 32-bit registry script under the x86 program folder. If nothing is found, it
 * falls back to the legacy location. It also records whether the upgrade is based on the legacy
 * entry. Other beans read the result through getInstallLocation(), and isMuseInstalled() reports
 * whether a location was found.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;

public class InstallLocationFromVPDRegistry extends WizardBean
{
  /**
   * An empty string means no earlier installation was found, and isMuseInstalled() depends on
   * that.
   */
  private String installLocation = "";
  private String [] requiredClassNames = new String[0];

  /**
   * Makes the lookup run only once per bean instance, so repeated execute() calls keep the first
   * result.
   */
  boolean executedExecuteFunction = false;

  public void execute(WizardBeanEvent event)
  {
    if(executedExecuteFunction)
      return;
    executedExecuteFunction = true;

    // cleaning the install location
    installLocation = "";

    try {
      ProductService productService = (ProductService)getService("productService");
      RegistryService rs = (RegistryService)getService("registryService");

      // check specific values from vpd.properties
      String location = "";

      // Any failure here only logs a message and leaves location empty, so the later fallback can
      // still give an empty result.
      try {
        com.installshield.product.service.product.ProductService pservice = (com.installshield.product.service.product.ProductService)getServices().getService("productService");
        com.installshield.product.service.legacyregistry.LegacyRegistryService lservice = (com.installshield.product.service.legacyregistry.LegacyRegistryService)getService("legacyregistryService");
        lservice.initializeRegistry();
        com.installshield.product.LegacySoftwareObject lso = lservice.getNewestSoftwareObject(Util.getUID(productService, rs));

        location = lso.getInstallLocation();
        Util.logWizardEvent(this, "MESSAGE: We have a location from vpd.properties equal with " + location);
      } catch (Exception e) {
        Util.logWizardEvent(this, "MESSAGE: Can't get values from vpd.properties");
      }

      //--- get the previous product install location
      installLocation = Util.getInstallLocation(productService, rs);

      // look for a previous 32-bit installation when running on 64-bit Windows
      try {
        // The 32-bit search runs only when the current registry returned no location.
        if("".equals(installLocation)) {
          // get the OS name/version
          String osname = System.getProperty("os.name", "").trim();

          if(osname.startsWith("Win") && "amd64".equals(System.getProperty("os.arch"))) {
            // likely the 32-bit product installer launched on 64bit Windows
            String vpdName = rs.getVpdFileName();
            // The search continues only if the registry file sits under the ProgramFiles folder.
            if(vpdName.startsWith(System.getenv("ProgramFiles"))) {
              // \Q...\E makes the folder name match literally, and quoteReplacement keeps
              // backslashes in the x86 path from being read as escapes. For example, C:\Program
              // Files\vpd becomes C:\Program Files (x86)\vpd.
              String vpdName32 = vpdName.replaceFirst("\\Q" + System.getenv("ProgramFiles") + "\\E", Matcher.quoteReplacement(System.getenv("ProgramFiles(x86)")));

              // check if there is an 32-bit install
              File vpdScript32 = new File(vpdName32 + ".script");
              if(vpdScript32.exists()) {
                // retrieve the install location from the first matching line or leave it unmodified
                BufferedReader br;
                br = null;
                try {
                  br = new BufferedReader(new FileReader(vpdScript32));
                  String readln;
                  while((readln = br.readLine()) != null) {
                    // The text between the quoted key marker and the next "'," is taken as the
                    // path. For example, a line ...<marker>','D:\App','x' gives D:\App.
                    int pos = readln.indexOf("'333a20b645d65502b6d33c4a2534231b','");
                    if(pos != -1) {
                      pos += "'333a20b645d65502b6d33c4a2534231b','".length(); // after
                      int epos = readln.indexOf("'," , pos);
                      if (epos != -1) {
                        // we have the install location
                        installLocation = readln.substring(pos, epos);
                        Util.logWizardEvent(this, "MESSAGE: We have a previous install location from x86 vpd.script equal with " + installLocation);
                      }
                      // Reading stops at the first line that has the marker, even when no closing
                      // "'," follows it, and in that case the location stays empty.
                      break;
                    }
                  }
                } finally {
                  if(br != null) {
                    // An error while closing the file is ignored, so it cannot replace a location
                    // that was already found.
                    try {br.close();} catch (Exception e) {}
                  }
                }
              }
            }
          }
        }
      } catch (Exception e1) {
        Util.logWizardEvent(this, "Error while trying to find the previous installation of the specified product." + "\n" + e1.getMessage());
      }

      // The legacy flag is set to true whenever this fallback is used, even when the legacy
      // location is itself empty.
      if("".equals(installLocation)) {
        // fall back to the location found in vpd.properties
        installLocation = location;
        Util.setUpgradeBasedOnLegacy(true);
      } else {
        Util.setUpgradeBasedOnLegacy(false);
      }

    } catch (Exception e2) {
      Util.logWizardEvent(this, "Error while trying to find the previous installation of the specified product." + "\n" + e2.getMessage());
      // Errors from getting the services, or from any step not caught above, end up here, and
      // installLocation may keep any value set before the failure.
      Util.processException(getServices(), this, e2, "err");
    }
  }

  public void build(WizardBuilderSupport support)
  {
    super.build(support);

    // These services are declared at build time so that getService() can return them during
    // execute().
    support.putRequiredService("registryService");
    support.putRequiredService("productService");
    
    // By default the list is empty, so no classes are registered unless setRequiredClassNames() is
    // called first.
    for (int i = 0; i < requiredClassNames.length; i++) {
        Util.addRequiredClass(this, support, requiredClassNames[i]);
    }
  }

  public String getInstallLocation()
  {
    return installLocation;
  }

  public String[] getRequiredClassNames() {
    return requiredClassNames;
  }

  public void setRequiredClassNames(String[] requiredClassNames) {
    this.requiredClassNames = requiredClassNames;
  }

  public boolean isMuseInstalled() {
      return installLocation.length() > 0;
  }

  public void setMuseInstalled(boolean museInstalled) {
  }  
}
