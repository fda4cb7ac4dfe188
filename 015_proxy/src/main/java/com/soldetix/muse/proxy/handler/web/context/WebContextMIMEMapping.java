/*
 * Holds one extension-to-MIME-type pair, filled by the loader it creates for itself.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * The MIME type served for the files with a given extension.
 */
public class WebContextMIMEMapping
{
	private String extension = null;
	private String type = null;
	/**
	 * Bound to this mapping, so load sets the extension and type of this very object.
	 */
	private WebContextMIMEMappingLoaderXml webContextMIMEMappingLoaderXml = new WebContextMIMEMappingLoaderXml(this);

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public WebContextMIMEMappingLoaderXml getWebContextMIMEMappingLoaderXml()
	{
		return webContextMIMEMappingLoaderXml;
	}
}
