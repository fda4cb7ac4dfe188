/*
 * Copies one application's user entries between seven Muse configuration files and the installer.
 * At build time, build loads the entries stored under id from each file below the build machine's
 * MUSE_HOME and keeps them in the seven String array fields. install then writes those arrays into
 * the same relative files below the install location, and uninstall removes the users they name.
 * Each phase opens the seven documents in the same fixed order, and install and uninstall pair the
 * document array with the entries array by index. setId must be given a non-empty id before build
 * runs, or build logs an error and leaves the fields untouched.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.ApplicationsXmlDocument;
import com.soldetix.muse.install.configurations.documents.HostsXmlDocument;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

public class ApplicationICEProperties extends ProductAction
{
  /**
   * Key of the application whose entries build loads from each document; build refuses to run with
   * this empty default.
   */
  private String id="";
  
  /**
   * Root directory that every document path is built on; each phase sets it again, to the install
   * location for install and uninstall and to the resolved MUSE_HOME for build.
   */
  String muse_home = null;
  
  /**
   * One array per document, in the same order as the mud array in each phase; install writes them
   * and uninstall derives users from them. This one starts null and the rest start empty until
   * build or a setter fills them.
   */
  private String[] useIceJassPolicyAppEntries = null;
  private String[] useIceJaasConfigAppEntries = new String[0];
  private String[] aasJaasConfigAppEntries = new String[0];
  private String[] homeApplicationsXmlAppEntries = new String[0];
  private String[] useIceProfilesPasswordsXmlAppEntries = new String[0];
  private String[] useIceProfilesHostsXmlAppEntries = new String[0];
  private String[] useIceProfilesAuthorityXmlAppEntries = new String[0];
  
  public ApplicationICEProperties()
  {
    
  }
  
  public void install(ProductActionSupport support) throws ProductException
  {
    try {
      try {
        // The literal is kept only if resolving the install location throws, since the Throwable
        // is swallowed and path building continues with it.
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable e) {}
      
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      
      // Positions here must match allUserEntries below: index 0 pairs jaas.policy with the
      // jaas.policy entries, through index 6, authority.xml, which is opened with the passwords
      // document type.
      MuseUsersDocument[] mud = new MuseUsersDocument[]{
          jaasPolicy,
          iceJaasConfig,
          aasJaasConfig,
          appsXmlConfig,
          passwordsXml,
          hostsXml,
          authorityXml };
      
      String[][] allUserEntries = new String[][]{
          useIceJassPolicyAppEntries,
          useIceJaasConfigAppEntries,
          aasJaasConfigAppEntries,
          homeApplicationsXmlAppEntries,
          useIceProfilesPasswordsXmlAppEntries,
          useIceProfilesHostsXmlAppEntries,
          useIceProfilesAuthorityXmlAppEntries };
      
      // Each document is updated and saved before the next is touched, so an exception stops the
      // loop with earlier files already written and later ones unchanged.
      for( int i = 0; i < mud.length; i++)
      {
        // Each document's own default overwrite option decides how these entries merge with
        // entries already in the file.
        mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
        mud[i].save();
      }
      
    } catch (Exception e) {
      // Failures are reported rather than rethrown, so the product install goes on.
      Util.processException(getServices(), this, e, "err");
    }
    
    
    // Reached after a caught failure as well, unless processException itself throws.
    super.install(support);
  }
  
  public void replace(ProductAction oldProductAction, ProductActionSupport support) throws ProductException
  {
    // An upgrade ignores the old action and rewrites the entries held by this one.
    install(support);
  }
  
  public void uninstall(ProductActionSupport support) throws ProductException
  {
    try {
      try {
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable e) {}
      
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      
      MuseUsersDocument[] mud = new MuseUsersDocument[]{
          jaasPolicy,
          iceJaasConfig,
          aasJaasConfig,
          appsXmlConfig,
          passwordsXml,
          hostsXml,
          authorityXml };
      
      String[][] allUserEntries = new String[][]{
          useIceJassPolicyAppEntries,
          useIceJaasConfigAppEntries,
          aasJaasConfigAppEntries,
          homeApplicationsXmlAppEntries,
          useIceProfilesPasswordsXmlAppEntries,
          useIceProfilesHostsXmlAppEntries,
          useIceProfilesAuthorityXmlAppEntries };
      
      for( int i = 0; i < mud.length; i++)
      {
        // Only the user names extracted from the stored entries are passed, so removal works on
        // users rather than on exact entry text.
        mud[i].deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(allUserEntries[i]));
        mud[i].save();
      }
      
    } catch (Exception e) {
      Util.processException(getServices(), this, e, "err");
    }
    
    super.uninstall(support);
  }
  
  public void build(ProductBuilderSupport support)
  {
    super.build(support);
    // When support is null, the required service and package are not registered.
    if( support != null)
    {
      support.putRequiredService( "fileService");
      Util.addRequiredPackage(this, support, "org.apache.regexp");
    }
    Util.addBeanLocalImports(this, support);
    
    try {
      // Fallback root on the build machine, kept only if resolving MUSE_HOME throws.
      this.muse_home = "c:\\tmp/muse";
      this.muse_home = resolveString("$A(MUSE_HOME)");
    } catch (Throwable e) {}
    
    // Without an id no entry could be selected from the documents, so the build stops here and the
    // seven fields keep their previous values.
    if( id.equals(""))
    { 
      support.logEvent(this, "err", "Internal Project Fatal Error. The parameter id for the ApplicationICEProperties class cannot be void.");
      return;
    }
    
    try {
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      
      MuseUsersDocument[] mud = new MuseUsersDocument[]{
          jaasPolicy,
          iceJaasConfig,
          aasJaasConfig,
          appsXmlConfig,
          passwordsXml,
          hostsXml,
          authorityXml };
      
      
      // Loads in reverse of the array order; each result is read back below through its named
      // variable, so the order does not change which field gets which entries.
      for( int i = mud.length-1; i >=0; i--)
        mud[i].loadUserEntry(id);
      
      // These values replace whatever the setters put in the fields, and they are what install and
      // uninstall later use.
      useIceJassPolicyAppEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
      useIceJaasConfigAppEntries = iceJaasConfig.getAlternateStringLoadedUserEntries();
      aasJaasConfigAppEntries = aasJaasConfig.getAlternateStringLoadedUserEntries();
      homeApplicationsXmlAppEntries = appsXmlConfig.getAlternateStringLoadedUserEntries();
      useIceProfilesPasswordsXmlAppEntries = passwordsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesHostsXmlAppEntries = hostsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesAuthorityXmlAppEntries = authorityXml.getAlternateStringLoadedUserEntries();
      
    } catch (Exception e) {
      // A failure while loading leaves all seven fields unchanged; a failure while reading back
      // may leave only some of them updated.
      Util.processException(getServices(), this, e, "err");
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
  
  public void setUseIceJassPolicyAppEntries(String[] newGrant)
  {
    this.useIceJassPolicyAppEntries = newGrant;
  }
  
  public String[] getUseIceJassPolicyAppEntries()
  {
    return this.useIceJassPolicyAppEntries;
  }
  
  public void setUseIceJaasConfigAppEntries(String[] jaasConfigEntries)
  {
    this.useIceJaasConfigAppEntries = jaasConfigEntries;
    
  }
  
  public String[] getUseIceJaasConfigAppEntries()
  {
    return this.useIceJaasConfigAppEntries;
  }
  
  public void setUseIceProfilesHostsXmlAppEntries(String[] hostsXmlEntries)
  {
    this.useIceProfilesHostsXmlAppEntries = hostsXmlEntries;
    
  }
  
  public String[] getUseIceProfilesHostsXmlAppEntries()
  {
    return this.useIceProfilesHostsXmlAppEntries;
  }
  
  public void setUseIceProfilesAuthorityXmlAppEntries(String[] authorityXmlEntries)
  {
    this.useIceProfilesAuthorityXmlAppEntries = authorityXmlEntries;
    
  }
  
  public String[] getUseIceProfilesAuthorityXmlAppEntries()
  {
    return this.useIceProfilesAuthorityXmlAppEntries;
  }
  
  public void setUseIceProfilesPasswordsXmlAppEntries(String[] passwordsXmlEntries)
  {
    this.useIceProfilesPasswordsXmlAppEntries = passwordsXmlEntries;
    
  }
  
  public String[] getUseIceProfilesPasswordsXmlAppEntries()
  {
    return this.useIceProfilesPasswordsXmlAppEntries;
  }
  
  public void setHomeApplicationsXmlAppEntries(String[] applicationsXmlEntries)
  {
    this.homeApplicationsXmlAppEntries = applicationsXmlEntries;
    
  }
  
  public String[] getHomeApplicationsXmlAppEntries()
  {
    return this.homeApplicationsXmlAppEntries;
  }
  
  /**
   * @return Returns the aasJaasConfigAppEntries.
   */
  public String[] getAasJaasConfigAppEntries() {
    return aasJaasConfigAppEntries;
  }
  /**
   * @param aasJaasConfigAppEntries The aasJaasConfigAppEntries to set.
   */
  public void setAasJaasConfigAppEntries(String[] aasJaasConfigAppEntries) {
    this.aasJaasConfigAppEntries = aasJaasConfigAppEntries;
  }
  
}
