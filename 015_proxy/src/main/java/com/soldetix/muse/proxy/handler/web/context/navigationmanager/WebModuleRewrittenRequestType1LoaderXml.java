package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.RemotePortsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loader for Web Modules that are from {@link WebModuleRewrittenRequestType1}.
 * 
 */
public class WebModuleRewrittenRequestType1LoaderXml extends WebModuleLoaderXml
{
  /**
   * The web module that uses this loader.
   */
  private WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1 = null;

  /**
   * Constructor.
   *
   * @param webModuleRewrittenRequestType1 The web module to nest in.
   */
  public WebModuleRewrittenRequestType1LoaderXml(WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1)
  {
    super(webModuleRewrittenRequestType1);
    this.webModuleRewrittenRequestType1 = webModuleRewrittenRequestType1;
  }
  
  /**
   * Reads the configuration of this Web Module from the XML element.
   * @throws Exception if it encounters any exceptional situations
   * @see #webModuleRewrittenRequestType1
   */
  public void load() throws Exception
  {
    // The base configuration is loaded first; the PARAMETERS values read here are applied after
    // it.
    super.load();
    
    // Only direct children named PARAMETERS are examined, in document order. When there are
    // several, later values overwrite earlier ones.
    for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if ("PARAMETERS".equals(currentNodeName))
        {
          loadCustomRewrittenRequestType1Parameters((Element)currentNode);
        }
      }
    }
  }
  
  /**
   * Retrieves the custom parameters for a web module that handles WebRequestRewrittenType1 elements
   * @param parametersElement Parameters element.
   */
  private void loadCustomRewrittenRequestType1Parameters(Element parametersElement)
  {
    for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        // Elements with other names are ignored. For the two DISABLE_CUSTOM_HEADERS flags,
        // Boolean.parseBoolean turns a null value into false.
        if ("JAAS_CONTEXT".equals(currentNodeName))
        {
          webModuleRewrittenRequestType1.setJaasContext( ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("JAAS_USER_GROUP".equals(currentNodeName))
        {
          webModuleRewrittenRequestType1.setJaasUserGroup( ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName))
        {
          // The module is added to the remote ports refresher only when DEFAULT_JAAS_USER_NAME is
          // present. It is added once for each such element found.
          webModuleRewrittenRequestType1.setDefaultJaasUserName( ICEXmlUtil.getNodeValue(currentNode));
          // register this module with the remote ports refresher
          RemotePortsRefresher.getInstance().add(webModuleRewrittenRequestType1);

        }
        else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName))
        {
          webModuleRewrittenRequestType1.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("LOG_UID".equals(currentNodeName)) {
          // A null or empty value keeps the current setting. Any other text except "true" (in any
          // letter case) turns UID logging off; for example, "yes" gives false.
          String strLogUid = ICEXmlUtil.getNodeValue(currentNode);
          if (strLogUid != null && !strLogUid.isEmpty()) {
            webModuleRewrittenRequestType1.setLogUID(Boolean.valueOf(strLogUid));
          }
        }
        else if ("DISABLE_CUSTOM_HEADERS_LOCAL".equals(currentNodeName))
          webModuleRewrittenRequestType1.setDisableCustomHeadersLocal(Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode)));
        else if ("DISABLE_CUSTOM_HEADERS_RELAY".equals(currentNodeName)) 
          webModuleRewrittenRequestType1.setDisableCustomHeadersRelay(Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode)));
      }
    }
  }
}
