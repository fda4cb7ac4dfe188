package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.refresh.Refresher;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml;
import com.soldetix.muse.proxy.jmx.application.AuthenticationGroups;
import com.soldetix.muse.proxy.jmx.application.Sources;
import com.soldetix.muse.proxy.jmx.application.SourcesGroups;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Refreshes the web context applications defined in the applications index file, reloading the applications
 * whose definitions, configuration files or data modules handler files have changed.
 */
public class ApplicationsRefresher extends Refresher
{
  /**
   * A single shared instance. create() builds it only on the first call; later calls return it and
   * ignore their argument.
   */
  private static ApplicationsRefresher instance = null;
  private UsageLimitsManager usageLimitsManager = MuseProxy.getUsageLimitsManager();
  /**
   * Volatile so getLastUpdate() sees the timestamps written by refresh threads without taking a
   * lock.
   */
  private volatile long lastUpdate = 0;
  
  public static ApplicationsRefresher getInstance()
  {
    return(instance);
  }
  
  public static ApplicationsRefresher create(Applications data)
  {
    if(instance == null) instance = new ApplicationsRefresher(data);
    return(ApplicationsRefresher.getInstance());
  }
  

  //***********************************************************************************************
  // PRIVATE FIELDS
  //***********************************************************************************************
  private Applications applications = null;
  /**
   * A fair lock. tryLock waits at most 60 seconds, so an overlapping usage-limits refresh is
   * logged and skipped instead of blocking.
   */
  private final ReentrantLock usageLimitsRefresherLock = new ReentrantLock(true);
  
  
  //***********************************************************************************************
  // GETTERS/SETTERS AND CONSTRUCTORS
  //***********************************************************************************************
  public Applications getApplications() { return applications; }
  private ApplicationsRefresher(Applications applications)
  { 
    this.applications = applications; 
    lastUpdate = System.currentTimeMillis();
  }

  /**
   * Clears the template cache of every application in the current context map.
   */
  public void refreshFreemarker()
  {
    Map<String,WebContextApplication> existingApplications = applications.getApplicationContexts();
    existingApplications.values().forEach(wca -> wca.getFMConfiguration().clearTemplateCache());
  }


  //***********************************************************************************************
  // PUBLIC METHODS
  //***********************************************************************************************
  public void refresh() throws Exception
  {
    // Without an applications index handler there is nothing to compare against.
    if ((applications==null)||(applications.getApplicationsHandlerXml()==null)) return;

    // Applications are refreshed first so that shortcut mappings and usage limits work on the
    // freshly loaded contexts and definitions. Any Throwable is only logged, so callers never see
    // a failed refresh.
    try
    {
      refreshApplications();
      refreshShortcutMappings(null, false);
      Map<String,String> dynHM = MuseProxy.getDynHostMapping();
      if (dynHM!=null)
      {
        int size = dynHM.size();
        if (size>0)MuseProxy.getStatistics().log(200, this, "411", "" + size);
      }
      refreshUsageLimits();
    }
    catch (Throwable t)
    {
      MuseProxy.log(1, this, "Applications refresh action has failed: "+MuseProxyServerUtils.getStackTrace(t));
      MuseProxy.log(1, this, "The Application update process encountered errors.");
    }
  }

  public void refreshApplications() throws Exception
  { 
    refreshApplications(false);
  }
  
  protected void refreshUsageLimits() throws Exception
  {
    if(usageLimitsManager != null)
    {
      boolean acquiredLock = false;
      try
      {
        if(acquiredLock = usageLimitsRefresherLock.tryLock(60, TimeUnit.SECONDS))
        {
          usageLimitsManager.refreshUsageLimitsRules(applications.getApplicationsHandlerXml().getApplicationDefinitionsList());
        }
        else MuseProxy.log(1, this, "Usage Limits cannot be refreshed because another refresh action, which has not finished, is in progress.");
      }
      finally
      {
        // Unlock only when tryLock succeeded; unlocking a lock this thread does not hold throws
        // IllegalMonitorStateException.
        if(acquiredLock) usageLimitsRefresherLock.unlock();
      }
    }
  }

  /**
   * When the ignore flag is true, the index file is treated as changed and the definitions are
   * reloaded without reading the file metadata.
   */
  public void refreshApplications(boolean ignoreApplicationsIndexFileChanges) throws Exception
  {
    //if the xml file was changed applicationsIndexFileChanged is set to true
    boolean applicationsIndexFileChanged = true;
    ConfigurationFileMetadata currentApplicationsIndexFileMetadata = null;
    if (!ignoreApplicationsIndexFileChanges)
    {
      ConfigurationFileMetadata existingApplicationsIndexFileMetadata = applications.getApplicationsHandlerXml().getConfigurationFileMetadata();
      File applicationsIndexFile = new File(applications.getApplicationsHandlerXml().getConfigurationFilePath());
      currentApplicationsIndexFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(applicationsIndexFile);
      // A missing index file keeps the definitions already in memory instead of clearing them.
      if (currentApplicationsIndexFileMetadata==null)
      {
        //if the applications index file does not exist
        applicationsIndexFileChanged = false;
      }
      else
      {
        applicationsIndexFileChanged = !(currentApplicationsIndexFileMetadata.equals(existingApplicationsIndexFileMetadata));
      }
    }

    //if the applications index file has been modified (or the index file changes are ignored) reload the application definitions
    List<ApplicationDefinition> applicationDefinitionsList = null;
    if (applicationsIndexFileChanged)
    {
      MuseProxy.log(4, this, "\"" + applications.getApplicationsHandlerXml().getConfigurationFilePath() + "\" Applications Index File has changed and will be reloaded.");
      applicationDefinitionsList = applications.getApplicationsHandlerXml().loadApplicationDefinitionsList();
      applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
    }
    else
    {
      applicationDefinitionsList = applications.getApplicationsHandlerXml().getApplicationDefinitionsList();
    }

    //create an empty collection with new application contexts
    Map<String,WebContextApplication> existingApplications = applications.getApplicationContexts();
    // LinkedHashMap keeps the contexts in index-file order.
    Map<String,WebContextApplication> newApplications = new LinkedHashMap<String,WebContextApplication>(applicationDefinitionsList.size());

    //create a list with all web applications that have been reloaded
    List<WebContextApplication> reloadedApplications = new ArrayList<WebContextApplication>();

    //anyLoadDone is set to true if a WebContextApplication has been reloaded or removed
    boolean anyLoadDone = false;

    // -1 means no limit. Only applications that are kept or loaded count toward it, and every
    // definition after the limit is left out.
    int maxApplicationsNumber = MuseProxy.getMuseProxySerial().getMaxProxyApplications();
    int currentApplicationsNumber = 0;
    
    //iterate through all application definitions
    for(ApplicationDefinition applicationDefinition : applicationDefinitionsList)
    {
      //applicationMustBeReloaded is set to true if the current application should be reloaded
      boolean applicationMustBeReloaded = false;

      //get the application identifier
      String newApplicationIdentifier = applicationDefinition.getIdentifier();

      //stop when the maximum number of applications allowed by the serial has been reached
      if(maxApplicationsNumber!=-1 && currentApplicationsNumber>=maxApplicationsNumber)
      {
        MuseProxy.log(1, this, MuseProxySerialLimitReachedException.createMessageForType(0, newApplicationIdentifier, maxApplicationsNumber+""));
        break;
      }

      //try to access the existing application with the same identifier - if it does not exist applicationMustBeReloaded will be set to true
      WebContextApplication existingApplication = existingApplications.get(newApplicationIdentifier);
      if(existingApplication == null)
      { 
        applicationMustBeReloaded = true;
      }

      //in case that the applications index file has changed then it has to compare existing Application's Configuration with new Application's Configuration
      if(!applicationMustBeReloaded && applicationsIndexFileChanged)
      {
        //in case that this application is not in the existing application list then it must be loaded
        if(existingApplication == null) applicationMustBeReloaded = true;
        else
        {
          //in case that existing Application's Configuration does not match new Application's Configuration then application must be reloaded
          if(!compareNewApplicationDefinitionWithExistingApplication(applicationDefinition, existingApplication)) applicationMustBeReloaded = true; 
        }
      }

      //if the application does not have to be loaded the systems will try to reload it if his configuration file has changed
      ConfigurationFileMetadata webContextConfigurationFileMetadata = null;
      // Reloads when the configuration file metadata differs. It also reloads when the metadata is
      // missing on either side.
      if(!applicationMustBeReloaded)
      {
        //get the configuration file metadata of existing application
        WebContextConfiguration existingWebContextConfiguration = existingApplication.getConfiguration();
        ConfigurationFileMetadata existingConfigurationFileMetadata = existingWebContextConfiguration.getConfigurationFileMetadata();

        //get the file metadata of application's configuration file
        File webContextFile = new File(existingApplication.getDirectory(), existingWebContextConfiguration.getWebContextConfigurationFileName());
        webContextConfigurationFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(webContextFile);

        //if WebContextConfiguration metadata or current configuration file metadata is null, then we will consider the webContext has changed
        if((existingConfigurationFileMetadata != null) && (webContextConfigurationFileMetadata != null))
        {
          applicationMustBeReloaded = !(existingConfigurationFileMetadata.equals(webContextConfigurationFileMetadata));
        }
        else applicationMustBeReloaded = true;

        if(applicationMustBeReloaded)
        {
          MuseProxy.log(4, this, applicationDefinition.getIdentifier() + " Application configuration file has been modified. Application will be reloaded.");
        }
      }

      //In case applicationMustBeReloaded is still false, checks if the Data Modules Handler configuration file has been modified. If it has been then applicationMustBeReloaded=true
      if(!applicationMustBeReloaded)
      {
        boolean applicationDataModulesHandlerFileHasChanged = false;
        try
        {
          // A serial limit hit here leaves the application out of newApplications. The removal
          // loop below then unregisters it as removed, and it does not count toward the
          // application limit.
          applicationDataModulesHandlerFileHasChanged = applicationDataModulesHandlerFileHasChanged(existingApplication);
        }
        catch(MuseProxySerialLimitReachedException e)
        {
          MuseProxy.log(1, this, e.getMessage());
          continue;
        }

        if(applicationDataModulesHandlerFileHasChanged)
        {
          MuseProxy.log(4, this, applicationDefinition.getIdentifier() + " Application Data Handler configuration file has been modified. Application will be reloaded.");
          applicationMustBeReloaded = true;
        }
      }

      //if applicationMustBeReloaded is false it means that the application does not need to be reloaded
      if(!applicationMustBeReloaded)
      {
        //because application will still be served by proxy it has to be added to the list with new applications
        newApplications.put(existingApplication.getIdentifier(), existingApplication);
      }
      else
      { 
        //create application by current application definition
        //if a serial limit is reached during the loading process then it continues with the next application
        WebContextApplication loadedApplication = null;    
        // A serial limit skips only this application. Any other exception ends the refresh before
        // the live contexts are replaced, so the previous set stays in service.
        try
        {
          //load application by specified application definition and existing WebContextConfigurationFileMetadata
          loadedApplication = applications.getApplicationsHandlerXml().loadApplicationByDefinition(applicationDefinition, webContextConfigurationFileMetadata);
        }
        catch(MuseProxySerialLimitReachedException le)
        {
          MuseProxy.log(1, this, le.getMessage());
          continue;
        }
        catch(Exception e) 
        { 
          throw e;
        }

        //the new Application that has been reloaded has to be added to the list with new applications
        newApplications.put(applicationDefinition.getIdentifier(), loadedApplication);
        
        //the new Application that has been reloaded has to be added to list with reloaded applications
        reloadedApplications.add(loadedApplication);

        //the application has been loaded so the application contexts have to be replaced
        anyLoadDone = true;
      }
      // Counts both kept and reloaded applications.
      currentApplicationsNumber++;
    }

    //unregister the WebContextApplication that are removed from applications.xml file after the reloading of the applications
    //because the applications that were in existing ApplicationDefinitionsList but they don't exists in the new ApplicationDefinitionsList
    //it means that the application was removed therefore unregistered it from MBean
    for(String applicationIdentifier : existingApplications.keySet())
    {
      WebContextApplication webContextApplication = newApplications.get(applicationIdentifier);
      if(webContextApplication == null)
      {
        anyLoadDone = true;
        MuseProxy.log(4, this, applicationIdentifier + " Application Web Context has been removed.");
         
        //get WebContextApplication and unregister MBean for it
        existingApplications.get(applicationIdentifier).unregisterMBean(MuseProxy.getMBeanServer());
      }
    }

    //register the WebContextApplication that have been reloaded from applications.xml file.
    if(anyLoadDone)
    {
      //because it will replace the current application contexts with new application contexts
      //it means it will use all WebContextPathItems from new WebConextApplications also replacing the ones from existing WebContextApplications
      for(WebContextApplication webContextApplication : reloadedApplications)
      {
        WebContextApplication existingApplication = null;

        if(webContextApplication == null) continue;

        //if there is an existing application with the same identifier then we will unregister it then
        //we will register the reloaded application
        if((existingApplication = existingApplications.get(webContextApplication.getIdentifier())) != null)
        {
          //also if there is an existing application with the same identifier in MBeanCollection it
          //will unregister he existing application and register the new reloaded application
          existingApplication.unregisterMBean(MuseProxy.getMBeanServer());
          webContextApplication.registerMBean(MuseProxy.getMBeanServer(),"com.soldetix.muse.proxy.handler.web.context:");
          MuseProxy.log(4, this, webContextApplication.getIdentifier() + " Application Web Context has been reloaded.");
        }
        //because the application does not have a existing application with the same identifier it means it must be newly loaded
        else
        {
          webContextApplication.registerMBean(MuseProxy.getMBeanServer(), "com.soldetix.muse.proxy.handler.web.context:");
          MuseProxy.log(4, this, webContextApplication.getIdentifier() + " Application Web Context has been loaded.");
        }
      }
    }

    //if any change has been done to applications in web context applications we will replace the current application contexts with new application contexts
    //because it will replace the current application contexts with new application contexts it means it will use all WebContextPathItems from new WebConextApplications
    //also replacing the ones from existing WebContextApplications
    if(anyLoadDone)
    {
      //modify the current application contexts with the new modified application contexts based on current applications.xml
      synchronized(applications)
      {
        // The context map and the definitions list are replaced together under the applications
        // lock, and the new map replaces the old one whole. Readers holding the same lock
        // therefore never see one updated without the other.
        applications.setApplicationContexts(newApplications);
        applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
      }
    }
    
    //replace the applications index file metadata information with the new
    if(applicationsIndexFileChanged)
    { 
      // Stores the new index metadata so that the next refresh compares against it.
      applications.getApplicationsHandlerXml().saveConfigurationFileMetadata(currentApplicationsIndexFileMetadata); 
    }
    
    // lastUpdate moves only when something actually changed.
    if(anyLoadDone || applicationsIndexFileChanged)
    {
      lastUpdate = System.currentTimeMillis();
    }
  }

  /**
   * Compares the new ApplicationDefinition with and existing WebContextApplication that is part of another applicationsList. It tries to compare all elements from
   * ApplicationDefinition witch existing WebContextApplication to see if they are different. If they are then returns false. 
   * 
   * @param newApplicationDefinition -> new Application Definition
   * @param existingApplication -> existing Application
   * @return -> returns true if they are identical and false if they are not
   */
  public boolean compareNewApplicationDefinitionWithExistingApplication(ApplicationDefinition newApplicationDefinition, WebContextApplication existingApplication)
  { 
    //check if the application class of the applicationDefinition and of the webContextApplication match their types
    String newApplicationClassName = newApplicationDefinition.getClassName();
    // A different implementation class always forces a reload.
    String existingApplicationClassName = existingApplication.getClass().getName();
    if(!existingApplicationClassName.equals(newApplicationClassName)) return(false); 
    
    //check that the application directory of the applicationDefinition matches the application directory of the existing webContextApplication 
    File newApplicationDirectory = new File(newApplicationDefinition.getDirectory());
    // File.equals compares pathnames as written, not the resolved files. Two spellings of the same
    // directory therefore count as a change and cause a reload.
    File existingApplicationDirectory = new File(existingApplication.getDirectory().getAbsolutePath());
    if(!newApplicationDirectory.equals(existingApplicationDirectory)) return(false); 
    
    //check if the applicationDefinition refers to the same application configuration file path of the webContextApplication
    File newApplicationConfigurationFile = new File(newApplicationDirectory, newApplicationDefinition.getConfigurationFile());
    File existingApplicationConfigurationFile = new File(newApplicationDirectory, existingApplication.getConfiguration().getWebContextConfigurationFileName());
    if(!existingApplicationConfigurationFile.equals(newApplicationConfigurationFile)) return(false); 
    
    //check that the application code of the applicationDefinition matches the application code of the existing webContextApplication 
    if(newApplicationDefinition.getCode() != existingApplication.getCode()) return(false);
    
    //because all compared elements do not have changed the application must NOT be reloaded
    return(true);
  }

  /**
   * Method to see if the Application Data Handler Configuration File has been updated since the last application update.
   * It retrieves all Data Modules Handlers that can use custom Sources or Sources Groups configurations and check if the files have been modified or not.
   * It yes it returns true otherwise false.
   * 
   * NOTE: If WebModule Application Data Handler Configuration file is missing it will be considered that it has been updated and the function will return true!!!
   * 
   * @see com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml
   * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication
   * 
   * @param webContextApplication   -> WebContextApplication object 
   * @return boolean value
   */
  public boolean applicationDataModulesHandlerFileHasChanged(WebContextApplication webContextApplication) throws MuseProxySerialLimitReachedException
  {
    //because this will check the file it will be used as parameter null as the sources data array
    return checkApplicationDataModulesHandlerFile(webContextApplication, null);
  }

  /**
   * Only the first application web module with an XML data modules handler and a configuration
   * path decides the result. If no module qualifies, the method returns true, meaning "changed".
   * When returnSourcesData has a slot, that module's sources are stored in slot 0 and false is
   * returned before any limit or metadata check.
   */
  public static boolean checkApplicationDataModulesHandlerFile(WebContextApplication webContextApplication, SourcesData returnSourcesData[]) throws MuseProxySerialLimitReachedException
  {
    //get WebModules
    WebModules webModules = webContextApplication.getConfiguration().getWebModules();
    Map<String,WebModule> webModulesMap = webModules.getWebModulesMap();

    for(String webModuleIdentifier : webModulesMap.keySet())
    {
      WebModule webModule = webModulesMap.get(webModuleIdentifier);

      //only application web modules are checked
      if(!(webModule instanceof WebModuleApplication)) continue;

      //get WebModuleApplication configuration handler
      WebModuleApplication webModuleApplication = (WebModuleApplication)webModule;
      DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandlerXml = webModuleApplication.getDataModulesHandlerElementData().getDataModulesHandlerElementHandler();
      DataModulesHandler dataModulesHandler = dataModulesHandlerElementHandlerXml.getDataModulesHandlerElementData().getDataModulesData().getDataModulesHandler();

      if(!(dataModulesHandler instanceof DataModulesHandlerXml)) continue;

      DataModulesHandlerXml dataModulesHandlerXml = ((DataModulesHandlerXml)dataModulesHandler);

      //get the existing metadata of the application data modules handler XML file
      ConfigurationFileMetadata existingConfigurationFileMetadata = dataModulesHandlerXml.getConfigurationFileMetadata();

      //get the current application data handler XML file
      String dataHandlerConfigurationFile = webModuleApplication.getDataModulesHandlerClassConfigurationFile();
      // A module without a data handler configuration file is passed over and the next module is
      // tried.
      if(dataHandlerConfigurationFile == null) continue;
      //resolve system properties from application data modules handler configuration filepath
      dataHandlerConfigurationFile = webContextApplication.resolveVariables(dataHandlerConfigurationFile);
      File currentDataModulesHandlerXmlFile = new File(dataHandlerConfigurationFile);
      ConfigurationFileMetadata currentConfigurationFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(currentDataModulesHandlerXmlFile);

      try
      {
        //get the SourceHandler and load element handlers from SourceHandler. They have been loaded into ElementHandler map in dataModulesHandlerXml instance
        SourcesHandler sourceHandler = Sources.getSourceHandlerAndLoadSources(dataModulesHandlerXml.getDataModulesData(), null);
        SourcesData sourcesData = sourceHandler.getSourcesData();
        if(returnSourcesData != null && returnSourcesData.length > 0)
        {
          returnSourcesData[0] = sourcesData;
          return(false);
        }

        int maxSourcesNumber = MuseProxy.getMuseProxySerial().getMaxSources();
        int loadedSourcesNumber = sourcesData.getSourcesList().size();
        // -1 disables the check, and only a count above the maximum fails. With a maximum of 50,
        // 50 sources pass and 51 throw. The same rule applies to sources groups and authentication
        // groups below.
        if(maxSourcesNumber!=-1 && loadedSourcesNumber>maxSourcesNumber)
        {
          throw new MuseProxySerialLimitReachedException(1, webContextApplication.getIdentifier(), maxSourcesNumber+"",loadedSourcesNumber+"");
        }
        
        //get the SourcesGroupsHandler and load source groups from SourcesGroupsHandler. They have been loaded into SourcesGroupsData map in dataModulesHandlerXml instance
        SourcesGroupsHandler sourcesGroupsHandler = SourcesGroups.getSourcesGroupsHandlerAndLoadSourcesGroups(dataModulesHandlerXml.getDataModulesData(), null);
        SourcesGroupsData sourceGroups = sourcesGroupsHandler.getSourcesGroupsData();

        int maxSourcesGroupsNumber = MuseProxy.getMuseProxySerial().getMaxSourcesGroups();
        int loadedSourcesGroupsNumber = sourceGroups.getGroups().size();
        if(maxSourcesGroupsNumber!=-1 && loadedSourcesGroupsNumber>maxSourcesGroupsNumber)
        {
          throw new MuseProxySerialLimitReachedException(2, webContextApplication.getIdentifier(), maxSourcesGroupsNumber+"",loadedSourcesGroupsNumber+"");
        }

        //get the AuthenticationGroupsHandler and load authentication groups from AuthenticationGroupsHandler. They have been loaded into AuthenticationGroupsData map in dataModulesHandlerXml instance
        AuthenticationGroupsHandler authGroupsHandler = AuthenticationGroups.getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(dataModulesHandlerXml.getDataModulesData(), null);
        AuthenticationGroupsData authGroupsData = authGroupsHandler.getAuthenticationGroupsData();

        int maxAuthGroupsNumber = MuseProxy.getMuseProxySerial().getMaxAuthGroups();
        int loadedAuthGroupsNumber = authGroupsData.getAuthenticationGroupDataList().size();
        if(maxAuthGroupsNumber!=-1 && loadedAuthGroupsNumber>maxAuthGroupsNumber)
        {
          throw new MuseProxySerialLimitReachedException(3, webContextApplication.getIdentifier(), maxAuthGroupsNumber+"",loadedAuthGroupsNumber+"");
        }
      }
      catch(MuseProxySerialLimitReachedException le)
      {
        // Serial limit failures go up to the caller. Other load failures are ignored so the
        // metadata comparison still decides.
        throw le;
      }
      catch(Exception e)
      {}

      // Reports a change when the stored and current metadata of the data modules handler file
      // differ.
      return(!((existingConfigurationFileMetadata).equals(currentConfigurationFileMetadata)));
    }

    //if no Data Modules Handler that can be modified have been found it will be consider that the file has been modified because the function will return TRUE and not FALSE
    return true;
  }


  //***********************************************************************************************
  // UTIL METHODS
  //***********************************************************************************************
  
  public WebContextApplication getContextApplicationByCode(int code)
  {
    return(applications.getApplicationContextByCode(code));
  }
  
  /**
   * Returns null when no source has the code. It also returns null on any failure, including an
   * application with no qualifying module, which leaves slot 0 empty.
   */
  public static SourceData getSourceInAppByCode(WebContextApplication wca,int code)
  {
    SourcesData srcsData[] = new SourcesData[1];
    try 
    {
      checkApplicationDataModulesHandlerFile(wca, srcsData);
      Iterator i = srcsData[0].getSourcesList().iterator();
      while (i.hasNext())
      {
        SourceData sourceData = (SourceData)i.next();
        if (sourceData.getCode()==code) return(sourceData);
      }
    }
    catch(MuseProxySerialLimitReachedException le){}
    catch(Throwable t){}
    return(null);
  }
  
  /**
   * With appID null every application is handled and expired ones are skipped. A named application
   * is handled even if it has expired, and an unknown name throws.
   */
  public void refreshShortcutMappings(String appID,boolean force) throws Exception
  { 
    Map<String,WebContextApplication> appCtx = applications.getApplicationContexts();
    List<WebContextApplication> wcas = new ArrayList<WebContextApplication>();
    if (appID!=null)
    {
      // The applications are copied out while holding the map lock, so the slower shortcut work
      // runs without holding it.
      synchronized(appCtx)
      {
        WebContextApplication wca = appCtx.get(appID);
        if (wca==null) throw new Exception("Application "+appID+" was not found.");
        wcas.add(wca);
      }
    }
    else
    {
      synchronized(appCtx)
      {
        Iterator i = appCtx.keySet().iterator();
        while (i.hasNext())
        {
          String id = (String)i.next();
          wcas.add(appCtx.get(id));
        }
      }
    }
    Iterator i = wcas.iterator();
    while (i.hasNext())
    {
      WebContextApplication wca = (WebContextApplication)i.next();
      String expiry = wca.getExpiry();
      if ((WebModuleApplication.isExpired(expiry)&&(appID==null)) || (wca==null)) continue;
      WebModules webModules = wca.getConfiguration().getWebModules();
      Map<String,WebModule> webModulesMap = webModules.getWebModulesMap();
      
      for(String webModuleIdentifier : webModulesMap.keySet())
      {
        WebModule webModule = webModulesMap.get(webModuleIdentifier);
        if (!(webModule instanceof WebModuleApplication)) continue;
        // A forced update always moves lastUpdate. Otherwise lastUpdate moves only when
        // refreshShortcutSources reports a change.
        if (force)
        {
          ((WebModuleApplication)webModule).updateShortcutSources();
          lastUpdate = System.currentTimeMillis();
        }
        else
        {
          if (((WebModuleApplication)webModule).refreshShortcutSources()) lastUpdate = System.currentTimeMillis();
        }
      }
    }
  }
  
  public long getLastUpdate()
  {
    return(lastUpdate);
  }
}
