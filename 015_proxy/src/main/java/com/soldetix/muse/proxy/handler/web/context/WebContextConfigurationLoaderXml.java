package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.HandledException;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.WebContextsLoaderXml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Web Context configuration loader from an xml file.
 */
public class WebContextConfigurationLoaderXml
{
  /**
   * The Web Context configuration object
   */
  private WebContextConfiguration webContextConfiguration = null;

  /**
   * The Web Context configuration file name.
   */
  private String configurationFileName = null;

  /**
   * The directory to which <code>configurationFileName</code> file name is relative to.
   */
  private File configurationFileDirectory = null;

  /**
   * Default constructor.
   *
   * @param webContextConfiguration the Web Context configuration object
   */
  public WebContextConfigurationLoaderXml(WebContextConfiguration webContextConfiguration)
  {
    this.webContextConfiguration = webContextConfiguration;
  }

  /**
   * Load the Web Context configuration from an XML file.
   *
   * @exception Exception an error occurred
   */
  public void load() throws Exception
  {
    // Passing null metadata makes load read it from the configuration file.
    load(null);
  }

  /**
   * Load the Web Context configuration from an XML file and metadata about it.
   *
   * @param webContextConfigurationFileMetadata The metadata with information about the  Web Context configuration file.
   *        If this object is not null use this object as the metadata of the Web Context configuration file.
   *        Otherwise extract this information.
   * @exception Exception an error occurred
   */
  public void load(ConfigurationFileMetadata webContextConfigurationFileMetadata) throws Exception
  {
    // configurationFileDirectory must be set before this point, because the error message calls
    // getCanonicalPath on it.
    if (configurationFileName == null || configurationFileName.length() == 0)
    {
      throw new HandledException("No configuration file specified for the Web Context from the " + configurationFileDirectory.getCanonicalPath() + " directory.");
    }
    File configurationFile = new File(configurationFileDirectory, configurationFileName);

    // new File never returns null, so in practice only the exists check can fail. A missing file
    // gets the same message as an empty name.
    if (configurationFile == null || !configurationFile.exists())
    {
      throw new HandledException("No configuration file specified for the Web Context from the " + configurationFileDirectory.getCanonicalPath() + " directory.");
    }

    Document configurationDocument = null;
    try
    {
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
    }
    catch (Exception e)
    {
      throw new HandledException("Invalid Web Context configuration XML file '" + configurationFile.getCanonicalPath() + "': " + e.getMessage());
    }

    // the document's root element
    Element documentRootElement = configurationDocument.getDocumentElement();

    try
    {
      // inherit or not the global defined custom HTTP headers
      if (webContextConfiguration.isInheritGlobalHttpHeaders())
      {
        // Headers default to the global list before parsing, so a context without a
        // CUSTOM_HTTP_HEADERS element inherits them. This shares the global list object rather
        // than copying it. It must run before parseRootElement, because a CUSTOM_HTTP_HEADERS
        // element replaces this value.
        webContextConfiguration.setCustomHttpHeaders(webContextConfiguration.getGlobalCustomHttpHeaders());
      }
      parseRootElement(documentRootElement);
    }
    catch (HandledException he)
    {
      // A HandledException passes through unchanged so its message is not wrapped twice. Any other
      // failure is wrapped with the canonical file path.
      throw he;
    }
    catch (Exception e)
    {
      throw new HandledException("Cannot load Web Context configuration XML file : \"" + configurationFile.getCanonicalPath() + "\" : " + e.getMessage());
    }

    // store the Configuration File Metadata - use the provided object if is not null
    if (webContextConfigurationFileMetadata != null)
    {
      // Metadata is stored only after a successful parse. If loading fails, the earlier metadata
      // stays in place.
      webContextConfiguration.setConfigurationFileMetadata(webContextConfigurationFileMetadata);
    }
    else
    {
      webContextConfiguration.setConfigurationFileMetadata(ConfigurationFileMetadata.getConfigurationFileMetadata(configurationFile));
    }
  }

  /**
   * Establish the context locale from ICE-CONFIG/LOCALE element
   * or use as default the global defined locale parameters values.
   *
   * @param rootElement the ICE-CONFIG document element
   */
  private void establishLocale(Element rootElement)
  {
    String localeStr = ICEXmlUtil.getChildValue(rootElement, "LOCALE");
    if (localeStr != null && !localeStr.isEmpty())
    {
      String[] langCtry = Options.splitLocale(localeStr);
      // If the language part is empty, no locale is set here and the global
      // LOCALE_LANGUAGE/LOCALE_COUNTRY fallback below applies.
      if (!langCtry[0].isEmpty())
      {
        // use the context identifier as variant
        String variant = webContextConfiguration.getWebContext().getIdentifier();
        // The context identifier becomes the variant, so each context gets its own Locale, for
        // example ("fr", "FR", identifier). A null identifier is replaced with an empty string
        // because the Locale constructor rejects null.
        variant = (variant != null ? variant  : "");
        // set the context locale
        webContextConfiguration.setLocale(new Locale(langCtry[0], langCtry[1], variant));
      }
    }
    // This fallback runs only while no locale is set. On a repeated load without a LOCALE element,
    // the locale from the earlier load is kept.
    if (webContextConfiguration.getLocale() == null)
    {
      // use the global language/country parameter values
      String defLan = MuseProxy.getOptions().getRawString("LOCALE_LANGUAGE");
      String defCtry = MuseProxy.getOptions().getRawString("LOCALE_COUNTRY");
      if (defLan == null)
      {
        defLan = "en";
      }
      if (defCtry == null)
      {
        defCtry = ""; // empty string means no country part in the Locale
      }
      // use the context identifier as variant
      String variant = webContextConfiguration.getWebContext().getIdentifier();
      variant = (variant != null ? variant  : "");
      // set the context locale
      webContextConfiguration.setLocale(new Locale(defLan, defCtry, variant));
    }
  }

  /**
   * Parse the root element of the Web Context Configuration document.
   *
   * @param rootElement the root element of the Web Context configuration
   */
  private void parseRootElement(Element rootElement) throws Exception
  {
    // determine the locale of this context
    establishLocale(rootElement);

    Node currentNode = rootElement.getFirstChild();

    while (currentNode != null)
    {
      // Text, comment and other non-element nodes are skipped. Elements are handled in document
      // order, and unknown element names are ignored. A repeated NAME or DESCRIPTION keeps the
      // last value, while repeated WEB_MODULE_MAPPINGS append to the list.
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("NAME".equals(currentNodeName))
        {
          webContextConfiguration.setName(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("DESCRIPTION".equals(currentNodeName))
        {
          webContextConfiguration.setDescription(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("AUTHENTICATION_TIMEOUT".equals(currentNodeName))
        {
          parseAuthenticationTimeout((Element) currentNode);
        }
        else if ("CONTEXT_ACTIVATION_RULES".equals(currentNodeName))
        {
          parseActivationRules((Element) currentNode);
        }
        else if ("WEB_MODULE_MAPPINGS".equals(currentNodeName))
        {
          parseWebModuleMappings((Element) currentNode);
        }
        else if ("WEB_MODULES".equals(currentNodeName))
        {
          // set the Web Modules configuration element to the loader
          WebModules webModules = webContextConfiguration.getWebModules();
          WebModulesLoaderXml webModulesLoaderXml = webModules.getWebModulesLoaderXml();
          webModulesLoaderXml.setConfigurationElement((Element) currentNode);
          // load configuration from Web Modules
          webModulesLoaderXml.load();
        }
        else if ("WEB_MODULE_AUTHENTICATION_RELATIONS".equals(currentNodeName))
        {
          // set the WebModuleAuthenticationRelations configuration element to the loader
          WebModuleAuthenticationRelations webModuleAuthenticationRelations = webContextConfiguration.getWebModuleAuthenticationRelations();
          WebModuleAuthenticationRelationsLoaderXml webModuleAuthenticationRelationsLoaderXml = webModuleAuthenticationRelations.getWebModuleAuthenticationRelationsLoaderXml();
          webModuleAuthenticationRelationsLoaderXml.setConfigurationElement((Element) currentNode);
          // load the Web Module authentication relations
          webModuleAuthenticationRelationsLoaderXml.load();
        }
        else if ("FILE_SETS".equals(currentNodeName))
        {
          // set the Web Context File Sets configuration element to the loader
          WebContextFileSets webContextFileSets = webContextConfiguration.getFileSets();
          WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = webContextFileSets.getWebContextFileSetsLoaderXml();
          webContextFileSetsLoaderXml.setConfigurationElement((Element) currentNode);
          // load the Web Context File Sets
          webContextFileSetsLoaderXml.load();
        }
        else if ("MIME_MAPPINGS".equals(currentNodeName))
        {
          Map<String, WebContextMIMEMapping> mimeMappings = webContextConfiguration.getMimeMappingsMap();
          parseWebContextMIMEMappings(mimeMappings, (Element) currentNode);
        }
        else if ("CUSTOM_HTTP_HEADERS".equals(currentNodeName))
        {
          // parse the context defined custom HTTP headers
          List<Pair<String, String>> localCustomHeaders = WebContextsLoaderXml.parseCustomHttpHeaders((Element) currentNode);
          // establish inheritance flag for the CUSTOM_HTTP_HEADERS element
          String inheritStr = ((Element) currentNode).getAttribute("inheritGlobal"); // inheritGlobal attribute
          // An absent attribute means inherit, but the stored flag is left unchanged. getAttribute
          // returns an empty string, not null, when the attribute is missing.
          boolean inherit = true; // default inherit
          if (inheritStr != null && inheritStr.length() > 0)
          {
            // Boolean.valueOf is true only for "true" in any case. Any other value, such as "yes"
            // or "1", disables inheritance.
            inherit = Boolean.valueOf(inheritStr);
            webContextConfiguration.setInheritGlobalHttpHeaders(inherit);
          }
          // process the custom HTTP headers list for inheritance
          if (inherit)
          {
            List<Pair<String, String>> globalCustomHeaders = webContextConfiguration.getGlobalCustomHttpHeaders();
            if (globalCustomHeaders != null && globalCustomHeaders.size() > 0)
            {
              // Global headers are prepended, so they come first. For example, global [A, B] and
              // local [C] give [A, B, C]. Only the list parsed for this context is modified; the
              // global list is left untouched.
              localCustomHeaders.addAll(0, globalCustomHeaders);
            }
          }
          // set the list containing all the custom HTTP headers - local or inherited from global
          webContextConfiguration.setCustomHttpHeaders(localCustomHeaders);
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

  /**
   * Parse the context activation rules element
   *
   * @param activationRulesElement the context activation rules element
   * @throws Exception the activation rules cannot be loaded
   */
  private void parseActivationRules(Element activationRulesElement) throws Exception
  {
    // set the WebContextActivationRulesElement to the Context Activation Rules loader
    WebContextActivationRules webContextActivationRules = webContextConfiguration.getWebContextActivationRules();
    WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = webContextActivationRules.getWebContextActivationRulesElementHandlerXml();
    webContextActivationRulesElementHandlerXml.setWebContextActivationRulesElement(activationRulesElement);
    // set the file path of the Web Context configuration file
    String configurationFilePath = (new File(configurationFileDirectory, configurationFileName)).getCanonicalPath();
    webContextActivationRulesElementHandlerXml.setConfigurationFilePath(configurationFilePath);
    // load the context activation rules
    try
    {
      webContextActivationRulesElementHandlerXml.load();
    }
    catch (Exception e)
    {
      // Every handler failure becomes an IOException. load wraps it into a HandledException
      // carrying the file path.
      throw new IOException("'ICE-CONFIG/CONTEXT_ACTIVATION_RULES' cannot be loaded: " + e.getMessage() + "'.");
    }
  }

  /**
  * Read the authentication timeout value.
  *
  * @param authenticationTimeoutElement the 'AUTHENTICATION_TIMEOUT' XML element
  * @exception Exception an error occurred
   */
  private void parseAuthenticationTimeout(Element authenticationTimeoutElement) throws Exception
  {
    String authenticationTimeoutString = ICEXmlUtil.getNodeValue(authenticationTimeoutElement);
    // An empty element leaves the previous timeout in place, which defaults to -1.
    if (authenticationTimeoutString == null || authenticationTimeoutString.length() == 0)
    {
      return;
    }

    try
    {
      // Any long value is accepted, including 0 and other negatives. A value of -1 makes
      // getAuthenticationTimeout fall back to WEB_AUTHENTICATION_TIMEOUT.
      webContextConfiguration.setAuthenticationTimeout(Long.parseLong(authenticationTimeoutString));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("'ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '" + authenticationTimeoutString + "'.");
    }
  }

  /**
   * Parse the WEB_MODULE_MAPPINGS section.
   *
   * @param webModuleMappingsElement the WEB_MODULE_MAPPINGS XML element
   * @exception Exception an error occurred
   */
   private void parseWebModuleMappings(Element webModuleMappingsElement) throws Exception
   {
    Node currentNode = webModuleMappingsElement.getFirstChild();

    while (currentNode != null)
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
          String currentNodeName = currentNode.getNodeName();
        // parse WEB_MODULE_MAPPING XML elements
        if ("WEB_MODULE_MAPPING".equals(currentNodeName))
        {
            // parse the current Web Module mapping
            WebModuleMapping webModuleMapping = parseWebModuleMapping((Element) currentNode);
            // add the Web Module mapping to the list
            webContextConfiguration.getWebModuleMappingsList().add(webModuleMapping);
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

   /** extract and return a WebModuleMapping
    *
    * @param webModuleMappingElement a 'WEB_MODULE_MAPPING' XML element
    * @exception Exception the mapping is not okay
    */
  private WebModuleMapping parseWebModuleMapping(Element webModuleMappingElement) throws Exception
  {
    Node currentNode = webModuleMappingElement.getFirstChild();

    while (currentNode != null)
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();

        // parse the class
        if ("CLASS".equals(currentNodeName))
        {
          WebModuleMapping requestMapping = null;

          String webModuleMappingClassString = ICEXmlUtil.getNodeValue(currentNode);
          Class<?> webModuleMappingClass = null;

          try
          {
            webModuleMappingClass = Class.forName(webModuleMappingClassString);
          }
          catch (ClassNotFoundException e)
          {
            throw new HandledException("Web Module Mapping class " + webModuleMappingClassString + " cannot be loaded: " + e.getMessage());
          }

          try
          {
            // The class must have a public constructor taking WebModules, because getConstructor
            // finds only public constructors. Only the first CLASS child is used, since this
            // returns immediately.
            Constructor<?> constructor = webModuleMappingClass.getConstructor(WebModules.class);
            requestMapping = (WebModuleMapping) constructor.newInstance(webContextConfiguration.getWebModules());

            // set the Web Module mapping element configuration to the loader
            RequestMappingLoaderXml requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
            // The loader receives the whole WEB_MODULE_MAPPING element, not just the CLASS node,
            // so it can read the sibling parameter elements.
            requestMappingLoaderXml.setConfigurationElement(webModuleMappingElement);
            // load the parameters
            requestMapping.getRequestMappingLoaderXml().load();
            // return the new Web Module mapping
            return requestMapping;
          }
          catch (HandledException he)
          {
            // The HandledException is rewrapped as a plain Exception with the same message. load
            // then wraps it again in a HandledException that names the configuration file.
            throw new Exception(he.getMessage());
          }
          catch (Exception e)
          {
            throw new Exception("Web Module Mapping class " + webModuleMappingClassString + " cannot be instantiated: " + e.getMessage());
          }
        }
      }
      currentNode = currentNode.getNextSibling();
    }
    // This is reached only when the element has no CLASS child. parseWebModuleMappings adds the
    // returned null to the mappings list as it is.
    return null;
  }

  /**
   * Parse the MIME_MAPPINGS XML element for Web Context MIME mappings.
   *
   * @param mimeMappings the MIME mappings map
   * @param mimeMappingsElement the MIME_MAPPINGS XML element
   * @exception Exception an error occurred
   */
  private void parseWebContextMIMEMappings(Map<String, WebContextMIMEMapping> mimeMappings, Element mimeMappingsElement) throws Exception
  {
    Node currentNode = mimeMappingsElement.getFirstChild();

    while (currentNode != null)
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        // parse only MIME_MAPPING XML elements
        if ("MIME_MAPPING".equals(currentNodeName))
        {
          // parse the current MIME mapping
          WebContextMIMEMapping parsedMIMEMapping = new WebContextMIMEMapping();
          // set the MIME mapping configuration element to the loader
          WebContextMIMEMappingLoaderXml webContextMIMEMappingLoaderXml = parsedMIMEMapping.getWebContextMIMEMappingLoaderXml();
          webContextMIMEMappingLoaderXml.setConfigurationElement((Element) currentNode);
          webContextMIMEMappingLoaderXml.load();
          // add the mapping to the context mappings map
          mimeMappings.put(parsedMIMEMapping.getExtension(), parsedMIMEMapping);
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

  /**
   * Set the Web Context configuration file name.
   *
   * @param configurationFileName the Web Context configuration file name.
   */
  public void setConfigurationFileName(String configurationFileName)
  {
    this.configurationFileName = configurationFileName;
  }

  /**
   * Set the directory to which configurationFileName must be relative to.
   *
   * @param configurationFileDirectory the directory to which configurationFileName must be relative to.
   */
  public void setConfigurationFileDirectory(File configurationFileDirectory)
  {
    this.configurationFileDirectory = configurationFileDirectory;
  }
}
