/*
 * Extends the standard web module XML loading with settings for public modules. After the base
 * load, it scans direct children of the configuration element for PARAMETERS elements and applies
 * ROOT_PATH and ENFORCE_HTTPS from each to the module; non-element nodes and other names are
 * skipped.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModulePublicLoaderXml extends WebModuleLoaderXml{
	public WebModulePublicLoaderXml(WebModule webModule){
		super(webModule);
	}

	public void load() throws Exception{
		super.load();
		// Every PARAMETERS element is read in document order, not only the first.
		Node childNode = this.configurationElement.getFirstChild();
		while (childNode != null) {
			
			if(childNode.getNodeType() == Node.ELEMENT_NODE){
				String nodeName = childNode.getNodeName();
					if("PARAMETERS".equals(nodeName)){ loadCustomPublicParameters((Element)childNode);}
				}
			childNode = childNode.getNextSibling();
		}
	}

	private void loadCustomPublicParameters(Element parametersElement) throws Exception{
		Node childNode = parametersElement.getFirstChild();
		while (childNode != null) {
			if(childNode.getNodeType() == Node.ELEMENT_NODE){
				String nodeName = childNode.getNodeName();
				if("ROOT_PATH".equals(nodeName)){ webModule.setRootPath(ICEXmlUtil.getNodeValue(childNode));
			    } else if("ENFORCE_HTTPS".equals(nodeName)){ 
			   	 String enforceHttpsString = ICEXmlUtil.getNodeValue(childNode);
			  	   try 
			   	   {
			   		   // parseBoolean gives true only for "true" in any letter case; any other
			   		   // text, such as "yes", sets false.
			   		   boolean value = Boolean.parseBoolean(enforceHttpsString);
			   		   webModule.setEnforceHTTPS(value);
			   	   }catch(Exception ex)
			   	   {throw new Exception ("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/ENFORCE_HTTPS' contains an invalid boolean value '"+ enforceHttpsString+"'.");}
	      }	}
			childNode = childNode.getNextSibling();
		  }
		}
	}
