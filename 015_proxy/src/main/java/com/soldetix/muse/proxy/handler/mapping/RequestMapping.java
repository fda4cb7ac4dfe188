/*
 * Base of the mappings that pick which object serves a request. Subclasses implement
 * getMappedObject. This class keeps the identifier and the host list, which the paired loader
 * fills from XML and the saver writes back, and offers validateHost as a Host-header test. The
 * loader and saver are bound to this mapping when it is created and can be replaced through their
 * setters.
 */
package com.soldetix.muse.proxy.handler.mapping;

import com.soldetix.muse.proxy.core.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a request to the object that handles it, such as a web context or a web module. Each
 * mapping has a loader that reads its settings from its XML element, and a saver that writes them
 * back.
 */
public abstract class RequestMapping<T>
{
	protected String identifier = null;

	/**
	 * The host names accepted by validateHost. An empty list accepts every host.
	 */
	protected List<String> hosts = new ArrayList<String>();

	/**
	 * Created by field initialisers, so both are already bound to this mapping before any subclass
	 * constructor body runs.
	 */
	private RequestMappingLoaderXml requestMappingLoaderXml = new RequestMappingLoaderXml(this);
	private RequestMappingSaverXml requestMappingSaverXml = new RequestMappingSaverXml(this);

	/**
	 * Returns the object mapped for the request, or null when this mapping does not serve it.
	 */
	public abstract T getMappedObject(Request request) throws Exception;

	/**
	 * True when no host is configured, or when the Host header of the request, without its port,
	 * equals one of the configured hosts, ignoring case.
	 */
	public boolean validateHost(Request request)
	{
		if (hosts.isEmpty())
		{
			return true;
		}
		String host = request.getHeaderField("Host");
		// Once hosts are configured, a request without a Host header never matches.
		if (host == null)
		{
			return false;
		}
		// The port is cut only when the last colon comes after any ']', so an IPv6 literal keeps
		// its inner colons. For example, "example.org:8080" becomes "example.org", "[::1]:443"
		// becomes "[::1]", and "[::1]" stays as it is.
		int colon = host.lastIndexOf(':');
		if (colon > host.lastIndexOf(']'))
		{
			host = host.substring(0, colon);
		}
		for (String currentHost : hosts)
		{
			if (currentHost.equalsIgnoreCase(host))
			{
				return true;
			}
		}
		return false;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public List<String> getHosts()
	{
		// Returns the live list; the loader appends to it directly.
		return hosts;
	}

	public RequestMappingLoaderXml getRequestMappingLoaderXml()
	{
		return requestMappingLoaderXml;
	}

	public void setRequestMappingLoaderXml(RequestMappingLoaderXml requestMappingLoaderXml)
	{
		this.requestMappingLoaderXml = requestMappingLoaderXml;
	}

	public RequestMappingSaverXml getRequestMappingSaverXml()
	{
		return requestMappingSaverXml;
	}

	public void setRequestMappingSaverXml(RequestMappingSaverXml requestMappingSaverXml)
	{
		this.requestMappingSaverXml = requestMappingSaverXml;
	}
}
