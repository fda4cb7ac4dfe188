/*
 * Holds, for one web context, the authentications of its web modules in one client session,
 * beneath a WebContextsMetadata parent. It is serialized with the session, but the configuration
 * is transient, so readObject looks it up again among the running request handlers. Size and
 * cleaning are passed straight to WebContextAuthentications. match lets a filter select one
 * context by identifier.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * What a client session holds for one web context: the authentications of its web modules.
 */
public class WebContextMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WebContextsMetadata parentWebContextsMetadata = null;
	private String identifier = null;

	/**
	 * Not persisted: after a restart readObject takes it from the running web context with the
	 * same identifier, and WebContextsMetadata drops the entry when there is none.
	 */
	private transient WebContextConfiguration webContextConfiguration = null;
	/**
	 * Created in the constructor with a back reference to this metadata.
	 */
	private WebContextAuthentications webContextAuthentications = null;

	public WebContextMetadata(WebContextsMetadata parentWebContextsMetadata, String identifier, WebContextConfiguration webContextConfiguration)
	{
		this.parentWebContextsMetadata = parentWebContextsMetadata;
		this.identifier = identifier;
		this.webContextConfiguration = webContextConfiguration;
		this.webContextAuthentications = new WebContextAuthentications(this);
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public WebContextsMetadata getParentWebContextsMetadata()
	{
		return parentWebContextsMetadata;
	}

	public WebContextConfiguration getWebContextConfiguration()
	{
		return webContextConfiguration;
	}

	public WebContextAuthentications getWebContextAuthentications()
	{
		return webContextAuthentications;
	}

	/**
	 * The number of authenticated web modules.
	 */
	public int getSize()
	{
		return webContextAuthentications.getSize();
	}

	/**
	 * Removes the expired authentications.
	 */
	public void clean()
	{
		webContextAuthentications.clean();
	}

	/**
	 * True when the filter names no web context, or names this one.
	 */
	public boolean match(Map<String, String> filterParameters)
	{
		String webContextIdentifier = filterParameters == null ? null : filterParameters.get("webContextIdentifier");
		// A null map, a missing key or an empty value matches every context;
		// {"webContextIdentifier": "admin"} matches only identifier "admin", compared
		// case-sensitively.
		return webContextIdentifier == null || webContextIdentifier.length() == 0 || webContextIdentifier.equals(identifier);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The serialized fields are restored first, since the lookup below needs identifier.
		in.defaultReadObject();
		if (MuseProxy.getRequestHandlersManager() == null)
		{
			// With no request handlers manager yet, for example before the proxy has started, the
			// configuration stays null.
			return;
		}
		for (RequestHandler requestHandler : MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers())
		{
			if (RequestHandlerType.WEB.equals(requestHandler.getType()))
			{
				// Only WEB handlers are searched, and the first one that knows the identifier
				// wins.
				WebContext webContext = ((RequestHandlerWeb) requestHandler).getWebContextForID(identifier);
				if (webContext != null)
				{
					webContextConfiguration = webContext.getConfiguration();
					return;
				}
			}
		}
	}
}
