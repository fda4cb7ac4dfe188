/*
 * Base for login module data handlers configured from an XML file. The constructor stores the
 * CONFIGURATION_FILE handler parameter as configurationFilePath, and the constants name the XML
 * nodes and attributes that subclasses read. Two static helpers parse the direct PARAM children of
 * a parameters element: one returns an ordered list of their text values, the other an ordered map
 * from id to source.
 */
package com.soldetix.muse.proxy.authentication;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A XML Proxy Login Module Data Handler
 */
public abstract class ProxyLoginModuleDataHandlerXml extends ProxyLoginModuleDataHandler
{
	public static final String USER_GROUP_NODE						= "USER_GROUP";
	public static final String IDENTIFIER_NODE 						= "AUTHENTICATION_IDENTIFIER";
	public static final String PARAM_NODE							= "PARAM";
	public static final String USED_PARAMS_NODE 					= "USED_PARAMS";
	public static final String USED_PARAMS_PROCESSING_ATTRIBUTE 	= "process";
	public static final String LOG_USER_ID_NODE						= "LOG_USER_ID";
	public static final String LOG_USER_ID_MODE_NODE				= "LOG_USER_ID_MODE";
	public static final String CONNECT_TIMEOUT						= "CONNECT_TIMEOUT";
	public static final String READ_TIMEOUT							= "READ_TIMEOUT";
	public static final String PROXY_USED							= "PROXY_USED";
	public static final String PROXY_HOST							= "PROXY_HOST";

	/** Configuration parameters **/
	private String configurationFilePath = null;

	// constructors //
	public ProxyLoginModuleDataHandlerXml(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData)
	{
		super(authenticationIdentifier, authenticationModuleHandlerParametersData);
		
		// implementation
		this.setConfigurationFilePath((String) authenticationModuleHandlerParametersData.getParameterFirstValue("CONFIGURATION_FILE"));
	}

	// getters & setters //
	public String getConfigurationFilePath()
	{
		return this.configurationFilePath;
	}
	
	public void setConfigurationFilePath(String configurationFilePath)
	{
		this.configurationFilePath = configurationFilePath;
	}

	/**
	 * @param parametersElement - Parameters XML Element
	 * @return Parameters Mapping as list of strings, each element contains the parameter value
	 */
	public static List<String> getParametersMapping(Element parametersElement)
	{
		// implementation
		List<String> params = new ArrayList<String>();

		// Only direct children are scanned, so PARAM elements nested deeper are skipped. PARAM
		// elements whose value is null or empty are dropped, so the list can be shorter than the
		// number of PARAM elements.
		NodeList paramsNodeList = parametersElement.getChildNodes();
		int n = paramsNodeList.getLength();
		for (int i = 0; i < n; i++)
		{
			Node paramNode = paramsNodeList.item(i);
			if (paramNode.getNodeName().equals(PARAM_NODE))
			{
				Element paramElement = (Element) paramNode;
				
				String value = ICEXmlUtil.getNodeValue(paramElement);
				if(value != null && !value.isEmpty())
					params.add(value);
			}
		}
		
		// return result
		return params;
	}
	
	/**
	 * Example: <PARAM id="a" source="b"/> and <PARAM id="c"/> give {a=b, c=c}, because a missing
	 * or empty source falls back to the id. The map keeps document order. A repeated id keeps its
	 * first position but takes the last source, and a missing id becomes the empty-string key.
	 */
	public static Map<String, String> parseAndGetParameters(Element parametersElement)
	{
		Map<String, String> paramsMap = new LinkedHashMap<String, String>();

		NodeList paramsNodeList = parametersElement.getChildNodes();
		int n = paramsNodeList.getLength();
		for (int i = 0; i < n; i++)
		{
			Node paramNode = paramsNodeList.item(i);
			if (PARAM_NODE.equals(paramNode.getNodeName()))
			{
				Element paramElement = (Element) paramNode;
				
				String key 		= paramElement.getAttribute("id");
				String source 	= paramElement.getAttribute("source");
				
				if(Objects.isNull(source) || source.isEmpty())
					source = key;
				
				paramsMap.put(key, source);
			}
		}
		
		// return result
		return paramsMap;
	}
}
