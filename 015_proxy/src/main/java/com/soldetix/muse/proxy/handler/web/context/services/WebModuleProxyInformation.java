/*
 * Answers requests to the proxy information service by building an XML description of the running
 * proxy and returning it as text/xml. constructReply serves only the relative path "/" and sends
 * the not-found reply for any other path. For "/", constructProxyInformationPageContent fills the
 * root with the proxy ID and versions, an optional authentication token with its signing settings,
 * the cache flag, the constants and one FILTER element per enabled or supported filter.
 * addNavigationFilters adds a nested list for filters whose simple class name is Navigation, and
 * normalizeXML serializes the indented result.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A WebModule that provides information about the Proxy.
 * The output will contain an XML with the following structure
 * <MUSE_PROXY_INFORMATION>
 *   <ID>optional_proxy_id</ID>
 *   <VERSION>proxy_version</VERSION>
 *   <MNM_VERSION>optional_navigation_manager_version</MNM_VERSION>
 *   // optional authentication token elements
 *   <CACHE_ENABLED>true_or_false</CACHE_ENABLED>
 *   <CONSTANTS>
 *     <CONSTANT_ID>value</CONSTANT_ID>
 *     // can have multiple constants
 *   </CONSTANTS>
 *   <FILTERS>
 *      <FILTER enabled="true">
 *        <NAME>FilterName</NAME>
 *        <MUSE_MARKERS>
 *          <MARKER>MarkerName</MARKER>
 *          // can have multiple markers
 *        </MUSE_MARKERS>
 *      </FILTER>
 *      // can have multiple filters
 *   </FILTERS>
 * </MUSE_PROXY_INFORMATION>
 *
 */
public class WebModuleProxyInformation extends WebModuleServices implements WebModuleProxyInformationMBean
{

  /**
   * Media type sent in the Content-Type header of the information page; the reply appends a UTF-8
   * charset to it.
   */
  public static String PROXY_INFORMATION_REPLY_CONTENT_TYPE = "text/xml";

  /**
   * Mbean registration name for the current proxy
   */
  private String mBeanRegistrationName = null;

  /**
   * Default constructor.
   *
   * @param parentContext the <code>WebContext</code> to which this <code>WebModule</code> belongs.
   */
  public WebModuleProxyInformation(WebContext parentContext)
  {
    super(parentContext);
  }

  @Override
  protected Reply constructReply()
  {
    Reply reply = new Reply();
    // The root element is created here so the content builder can fetch it back with
    // getDocumentElement.
    Document proxyInfoPageDocument = ICEXmlUtil.createXmlDocument();

    Node infoNode = proxyInfoPageDocument.createElement("MUSE_PROXY_INFORMATION");
    proxyInfoPageDocument.appendChild(infoNode);

    byte[] replyContent = null;

    // Only the module's own root path produces the page; "/" yields the XML, while a path such as
    // "/x" gets the not-found reply.
    if ("/".equals(requestRelativePath))
    {
      replyContent = constructProxyInformationPageContent(proxyInfoPageDocument);

      // The concatenation yields "text/xml;charset=UTF-8".
      reply.setHeaderField("Content-Type", PROXY_INFORMATION_REPLY_CONTENT_TYPE + ";charset" + "=UTF-8");
      reply.setStatusLine("HTTP/1.0 200 Ok");

      addDefaultHeadersToReply(reply);

      // When the page content is null the reply keeps its status and headers but gets no body or
      // Content-Length.
      if (replyContent != null)
      {
        // The Content-Type is checked again after the default headers were added, and set to
        // text/html with UTF-8 only if it is missing or empty at this point.
        String contentTypeHeader = reply.getHeaderField("Content-Type");
        if (contentTypeHeader == null || contentTypeHeader.length() == 0)
        {
          contentTypeHeader = "text/html;charset=UTF-8";
          reply.setHeaderField("Content-Type", contentTypeHeader);
        }

        //update  Content-Length  header
        reply.setHeaderField("Content-Length", Integer.toString(replyContent.length));
        // The Content-Length set just above counts the bytes of this same array, so header and
        // stream match.
        reply.setContent(new ByteArrayInputStream(replyContent));
      }
    }
    else
    {
      Map<String, String> customParameters = new HashMap<String, String>(1);
      // The not-found page receives this module's root path as the ROOT_PATH parameter.
      customParameters.put("ROOT_PATH", this.rootPath);

      //otherwise serve the "not found" page
      return constructNotFoundErrorReply(handledRequest.getURL(), customParameters);
    }
    return reply;
  }

  private byte[] constructProxyInformationPageContent(Document proxyInfoPageDocument)
  {
    // The reset runs before the enabled and supported filter lists are read below, so both lists
    // reflect the filter manager after the reset.
    MuseProxy.getFilterManager().resetFilters();

    Node infoNode = proxyInfoPageDocument.getDocumentElement();
    // ID is written only when the option is set and non-empty, while VERSION is always written.
    String museProxyID = MuseProxy.getOptions().getString("ID");
    if (museProxyID != null && museProxyID.length() > 0)
    {
      infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "ID", museProxyID));
    }
    infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "VERSION", MuseProxy.getUnformattedVersion()));

    String mnmVersion = "";
    try
    {
      // An IOException here is logged at level 1 and leaves the version empty, so MNM_VERSION is
      // omitted.
      mnmVersion = MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
    }
    catch (IOException e)
    {
      MuseProxy.log(1, this, "Error while getting the Navigation Manager version: " + e.getMessage());
    }

    if (mnmVersion != null && mnmVersion.length() > 0)
    {
      infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MNM_VERSION", mnmVersion));
    }
    boolean createAuthenticationToken = false;
    List<FilterFactory> enabledFilters = MuseProxy.getFilterManager().getEnabledFilters();
    // Factories are matched by exact class name; the loop stops at the first enabled
    // MuseProxyAuthenticationToken factory.
    for (FilterFactory currentEnabledFilterFactory : enabledFilters)
    {
      String filterName = currentEnabledFilterFactory.getClass().getName();
      if (MuseProxyAuthenticationToken.class.getName().equals(filterName))
      {
        createAuthenticationToken = true;
        break;
      }
    }

    if (createAuthenticationToken)
    {
      // A token is requested from the factory each time the page is built, and its value from
      // getTokenValue(true) is written as AUTHENTICATION_TOKEN.
      AuthenticationToken authenticationToken =
          MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
      String authenticationTokenID = authenticationToken.getTokenValue(true);
      infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "AUTHENTICATION_TOKEN", authenticationTokenID));

      // Boolean.valueOf is true only for the text "true" in any case, so a missing or other value
      // skips all signing elements; the sign mode and algorithm are each written only when the key
      // was written and they are non-empty themselves.
      if (Boolean.valueOf(MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN")))
      {
        String key = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_KEY");
        if (key != null && !key.isEmpty())
        {
          infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "AUTHENTICATION_TOKEN_KEY", key));
          String sigMode = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN_MODE");
          if (sigMode != null && !sigMode.isEmpty())
          {
            infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "AUTHENTICATION_TOKEN_SIGN_MODE", sigMode));
          }
          String algo = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_ALGO");
          if (algo != null && !algo.isEmpty())
          {
            infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "AUTHENTICATION_TOKEN_ALGO", algo));
          }
        }
      }

    }

    // The boolean option is written as the text "true" or "false".
    infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "CACHE_ENABLED",
                                                 "" + MuseProxy.getOptions().getBoolean("CACHE_ENABLED")));

    Node constantsNode = infoNode.appendChild(proxyInfoPageDocument.createElement("CONSTANTS"));
    // A SecurityException ends the loop; constants already appended stay, the rest are left out,
    // and the CONSTANTS element is kept.
    try
    {
      for (int i = 0; i < Constants.CONSTANTS_IDS.length; i++)
      {
        // Each ID is used as the element name with its property value as text, as in the layout
        // described above the class.
        constantsNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, Constants.CONSTANTS_IDS[i],
                                                          Constants.getProperty(Constants.CONSTANTS_IDS[i])));
      }

    }
    catch (SecurityException e)
    {
      //ignore
    }

    Node filtersNode = infoNode.appendChild(proxyInfoPageDocument.createElement("FILTERS"));
    // Names shared by both filter loops below; enabled filters are listed first, so a filter that
    // is both enabled and supported appears once, with enabled="true".
    Set<String> filterNames = new HashSet<String>();
    for (FilterFactory currentEnabledFilterFactory : enabledFilters)
    {
      String filterName = currentEnabledFilterFactory.getClass().getName();
      // Several enabled factories of the same class produce only one FILTER element, built from
      // the first of them.
      if (!filterNames.contains(filterName))
      {
        filterNames.add(filterName);
        Element filterNode = (Element) filtersNode.appendChild(proxyInfoPageDocument.createElement("FILTER"));
        filterNode.setAttribute("enabled", "true");
        filterNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "NAME", filterName));
        String[] museMakers = currentEnabledFilterFactory.getMuseMarkers();
        if (museMakers != null && museMakers.length > 0)
        {
          Element markersNode = (Element) filterNode.appendChild(proxyInfoPageDocument.createElement("MUSE_MARKERS"));
          for (int j = 0; j < museMakers.length; j++) // ies si markerii dintr-un filtru
          {
            markersNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MARKER", museMakers[j]));
          }
        }

        // Special treatment for Navigation filters
        if (currentEnabledFilterFactory.getClass().getSimpleName().equals("Navigation"))
        {
          // The check uses the simple class name, so a class called Navigation in any package gets
          // the nested list.
          addNavigationFilters(currentEnabledFilterFactory, proxyInfoPageDocument, filterNode);
        }
      }
    }
    List<String> supportedFiltersAsStringsList = MuseProxy.getFilterManager().getSupportedFiltersAsStrings();
    for (String currentSupportedFilterAsString : supportedFiltersAsStringsList)
    {
      String filterName = currentSupportedFilterAsString.trim();
      // The duplicate check runs on the trimmed entry, before anything after a colon is removed.
      if (! filterNames.contains(filterName)){
        int pos = -1;
        // The entry is cut at the first colon, so "pkg.Foo:opts" becomes "pkg.Foo", and that class
        // name is what gets loaded and shown.
        if ( (pos = filterName.indexOf(":")) != -1){
          filterName = filterName.substring(0, pos);
        }
        filterNames.add(filterName);
        // try to create class to get its markers
        try
        {
          // The class is loaded through the filter manager's class loader and instantiated with
          // its no-argument constructor only to read its markers; any failure, including a class
          // that is not a FilterFactory, skips the entry silently, though its name stays in the
          // set.
          Object supposedFilterFactory = MuseProxy.getFilterManager().getClassLoader().loadClass(filterName).newInstance();
          if (supposedFilterFactory instanceof Object)
          {
            FilterFactory filterFactory = (FilterFactory)supposedFilterFactory;
            Element filterNode = (Element) filtersNode.appendChild(proxyInfoPageDocument.createElement("FILTER"));
            filterNode.setAttribute("enabled", "false");
            filterNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "NAME", filterName));
            String[] museMakers = filterFactory.getMuseMarkers();
            if (museMakers != null && museMakers.length > 0)
            {
              Element markersNode = (Element) filterNode.appendChild(proxyInfoPageDocument.createElement("MUSE_MARKERS"));
              for (int j = 0; j < museMakers.length; j++) // ies si markerii dintr-un filtru
              {
                markersNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MARKER", museMakers[j]));
              }
            }

            // Special treatment for Navigation filter
            if (filterFactory.getClass().getSimpleName().equals("Navigation"))
            {
              addNavigationFilters(filterFactory, proxyInfoPageDocument, filterNode);
            }

          }
        }
        catch (Exception e)
        {
          // do nothing
        }
      }
    }

    // normalizeXML returns the indented text, or null if serialization failed.
    String contentString = normalizeXML(proxyInfoPageDocument);

    return contentString.getBytes();
  }

  /**
   * Adds enabled/disabled navigation filters you can use on the Navigation filter
   * @param filterFactory The Navigation filter
   * @param doc The XML document
   * @param node The XML node for the Navigation filter
   */
  private void addNavigationFilters(FilterFactory filterFactory, Document doc, Node node)
  {
    // The NAVIGATION_FILTERS element is appended before any configuration is read, so it is
    // present, possibly empty, even when the file is missing or fails to load.
    Node filtersNode = node.appendChild(doc.createElement("NAVIGATION_FILTERS"));
    Set<String> filters = new HashSet<String>();

    Prefs prefs = filterFactory.getPrefs();
    // With no CONFIGURATION_FILE preference nothing more is added.
    String configFile = prefs.getString("CONFIGURATION_FILE");

    if (configFile != null)
    {
      File file = new File(configFile);
      ICEConfiguration configuration = null;

      // First try as absolute
      if (file.exists())
      {
        try {
          configuration = ICEConfigurationFactory.makeConfiguration();
          // A failed load is swallowed; the configuration object created just before is still used
          // below.
          configuration.load(configFile);
        }
        catch (Exception e) {
          // do nothing
        }
      }
      else
      {
        // Second try as relative to the classpath
        try {
          // Only the last name segment is kept, so a path such as "conf/nav.xml" that does not
          // exist on disk is looked up as the resource "nav.xml".
          String configurationFileName = new File(configFile).getAbsoluteFile().getName();
          InputStream is = MuseProxyServerUtils.getResourceAsStream(MuseProxy.getFilterManager().getClassLoader(), configurationFileName);
          // A null stream means the resource was not found, leaving configuration null.
          if (is != null)
          {
            configuration = ICEConfigurationFactory.makeConfiguration();
            configuration.load(is);
            is.close();
          }
        }
        catch (IOException e)
        {
          // do nothing
        }
        catch (Exception e)
        {
          // do nothing
        }
      }

      // Errors in either lookup are swallowed; only a null configuration ends the method here.
      if (configuration != null)
      {
        // Empty arrays stand for a missing or empty setting, so the matching loop below then adds
        // nothing.
        String[] navigationEnabledFiltersArray = new String[0];
        String[] navigationSupportedFiltersArray = new String[0];

        // Get enabled navigation filters
        String navigationEnabledFilters = configuration.getValue("NAVIGATION_ENABLED_FILTERS");
        if (navigationEnabledFilters != null && navigationEnabledFilters.length() > 0)
        {
          navigationEnabledFiltersArray = navigationEnabledFilters.split(",");
        }

        // Get supported navigation filters
        String navigationSupportedFilters = configuration.getValue("NAVIGATION_SUPPORTED_FILTERS");
        if (navigationSupportedFilters != null && navigationSupportedFilters.length() > 0)
        {
          navigationSupportedFiltersArray = navigationSupportedFilters.split(",");
        }

        // Enabled names are added first and the set skips repeats, so a name in both lists stays
        // enabled; enabled "A, B" and supported "B,C" give A and B as true and C as false.
        for (int k = 0; k < navigationEnabledFiltersArray.length; k++)
        {
          String filterName = navigationEnabledFiltersArray[k].trim();
          if (! filters.contains(filterName))
          {
            Element filter = (Element) filtersNode.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_FILTER", filterName));
            filter.setAttribute("enabled", "true");
            filters.add(filterName);
          }
        }

        for (int k = 0; k < navigationSupportedFiltersArray.length; k++)
        {
          String filterName = navigationSupportedFiltersArray[k].trim();
          if (! filters.contains(filterName))
          {
            Element filter = (Element) filtersNode.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_FILTER", filterName));
            filter.setAttribute("enabled", "false");
            filters.add(filterName);
          }
        }
      }
    }
  }


  /**
   * Normalizes the resulting XML so the spaces between elements will be fixed.
   * @param document the XML document to be normalized
   */
  private String normalizeXML(Document document)
  {
    // normalize merges adjacent text nodes under the root before serialization.
    document.getDocumentElement().normalize();
    try
    {

      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer serializer = transformerFactory.newTransformer();
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      // The indent amount is set through Xalan's extension property, giving two spaces per level.
      serializer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
      ByteArrayOutputStream stream= new ByteArrayOutputStream();
      serializer.transform(new DOMSource(document), new StreamResult(stream));
      return  stream.toString();
    }
    catch (TransformerConfigurationException e)
    {
      MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
    }
    catch (TransformerException e)
    {
      MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
    }
    // Reached only after a transformer error has been logged at level 1.
    return null;
  }


  /**
   * Overwrites the method from {@link com.soldetix.muse.proxy.handler.web.context.services.WebModuleServices#getServiceName()}.
   *
   * @return the name of this service
   */
  @Override
  public String getServiceName(){
    return "Proxy Information";
  }



  @Override
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception{
    // The module's name appends ",name=" and its identifier to the root name given by the caller.
    mBeanRegistrationName = rootObjectName + ",name=" + getIdentifier();
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleProxyInformationMBean.mBeanInfo, this,
         mBeanRegistrationName);
    MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
  }

  @Override
  public void unregisterMBean(MBeanServer mbeanServer) throws Exception{

    // The result of the unregistration is not checked, so the log line is written either way.
    ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);

    MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
  }


}
