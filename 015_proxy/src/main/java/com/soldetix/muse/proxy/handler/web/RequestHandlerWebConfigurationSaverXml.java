/*
 * Used in three steps: setDocument, then setSaveRequestMappingsAlso(true) if the mappings are
 * wanted, then save, after which getSavedElement returns the element for the caller to place. The
 * timeouts are read from the configuration, and therefore from the global options, at the moment
 * save runs. Each mapping renders itself through its own saver, so this class only wraps the
 * results in REQUEST_MAPPINGS.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders the Web request handler settings as an ICE-CONFIG element, in the form its loader
 * reads: the two timeouts and, when asked, the request mappings.
 */
public class RequestHandlerWebConfigurationSaverXml implements Cloneable
{
	private RequestHandlerWebConfiguration configuration = null;
	private Document document = null;
	private Element savedElement = null;
	private boolean saveRequestMappingsAlso = false;

	public RequestHandlerWebConfigurationSaverXml(RequestHandlerWebConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	public void setSaveRequestMappingsAlso(boolean saveRequestMappingsAlso)
	{
		this.saveRequestMappingsAlso = saveRequestMappingsAlso;
	}

	/**
	 * Builds the element in the document set before; it is not appended to the document.
	 */
	public void save() throws Exception
	{
		if (document == null)
		{
			throw new Exception("No XML document was provided for saving the Web Request Handler configuration.");
		}
		// savedElement is replaced before its children are added, so if a later step throws,
		// getSavedElement returns the partial element.
		savedElement = document.createElement("ICE-CONFIG");
		savedElement.appendChild(ICEXmlUtil.createElement(document, "CLIENT_SESSION_TIMEOUT", "" + configuration.getClientSessionTimeout()));
		savedElement.appendChild(ICEXmlUtil.createElement(document, "AUTHENTICATION_TIMEOUT", "" + configuration.getAuthenticationTimeout()));
		if (saveRequestMappingsAlso)
		{
			Element mappingsElement = document.createElement("REQUEST_MAPPINGS");
			List<RequestMappingWeb> mappings;
			// Copies the list under its own lock and renders the copy outside it. Other threads
			// are blocked only for the copy, and the loop cannot meet a concurrent modification.
			synchronized (configuration.getRequestMappingsList())
			{
				mappings = new ArrayList<RequestMappingWeb>(configuration.getRequestMappingsList());
			}
			for (RequestMappingWeb mapping : mappings)
			{
				mappingsElement.appendChild(mapping.getRequestMappingSaverXml().save(document));
			}
			savedElement.appendChild(mappingsElement);
		}
	}

	public Element getSavedElement()
	{
		return savedElement;
	}

	/**
	 * The copy is shallow and shares the configuration, document and saved element.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
