/*
 * Carries one application's entries in the web Users.properties file from the build machine into
 * the installed product. build loads the entry stored under id from MUSE_HOME/web/Users.properties
 * into webUsersPropertiesAppEntries. install writes that array into the same file below the
 * install location and saves it, and uninstall deletes the entry for id. Each phase recomputes
 * muse_home before opening the document.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.UsersPropertiesDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

public class ApplicationMuseProperties extends ProductAction
{
  /**
   * Key that selects the entry in build and removes it in uninstall; build passes it to
   * loadUserEntry without checking it.
   */
  private String id="";

  String muse_home = null;
  
  /**
   * Null until build or the setter fills it; install passes it as it stands.
   */
  private String[] webUsersPropertiesAppEntries = null;
  
  public ApplicationMuseProperties()
  {
    
  }
  
  public void install(ProductActionSupport support)
  {
    try {
      try {
        // Kept only when resolving the install location throws.
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable e) {}
      
      UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
      // The document's default overwrite option decides how these entries combine with existing
      // ones.
      usersProperties.setUserEntries(webUsersPropertiesAppEntries, usersProperties.getDefaultOverwriteOption());
      usersProperties.save();
     
    } catch (Exception ex) {
      Util.processException(getServices(), this, ex, "err");
    }
  }

  public void replace(ProductAction oldProductAction, ProductActionSupport support)
  {
    install(support);
  }

  public void uninstall(ProductActionSupport support)
  {
    try {
      try {
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable e) {}
      
      UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
      // Removal uses the id alone, so the stored entry array plays no part in uninstall.
      usersProperties.deleteUserEntry(id);
      usersProperties.save();
     
    } catch (Exception ex) {
      Util.processException(getServices(), this, ex, "err");
    }
  }

  public void build(ProductBuilderSupport support)
  {
    super.build(support);
    support.putRequiredService( "fileService");
    Util.addRequiredPackage(this, support, "org.apache.regexp");
    
    Util.addBeanLocalImports(this, support);
    
    try {
      // Fallback root on the build machine, kept only if resolving MUSE_HOME throws.
      this.muse_home = "c:\\tmp/muse";
      this.muse_home = resolveString("$A(MUSE_HOME)");
    } catch (Throwable e) {}
    
    
    
    try {
      UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home+"/web/Users.properties");
      usersProperties.loadUserEntry(id);
      webUsersPropertiesAppEntries = usersProperties.getAlternateStringLoadedUserEntries();
    } catch (Exception ex) {
      // The failure is reported as a warning and logged again as an error; build still completes,
      // with the entries left as they were.
      Util.processException(getServices(), this, ex, "wrn");
      support.logEvent(this, "err", ex);
    }
  }

  public void setId(String newId)
  {
    this.id = newId;
  }

  public String getId()
  {
    return this.id;
  }

  public String[] getWebUsersPropertiesAppEntries() {
    return webUsersPropertiesAppEntries;
  }
  
  
  public void setWebUsersPropertiesAppEntries(String[] webUsersPropertiesAppEntries) {
    this.webUsersPropertiesAppEntries = webUsersPropertiesAppEntries;
  }

}
