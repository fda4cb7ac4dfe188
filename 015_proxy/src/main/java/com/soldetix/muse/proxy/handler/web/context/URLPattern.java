/*
 * A mutable holder with public fields and no checks. Either field may be null or changed after
 * construction.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * A URL pattern that activates a web context, with the root path its requests get.
 */
public class URLPattern
{
	public String pattern = null;
	public String rootPath = null;

	public URLPattern(String pattern, String rootPath)
	{
		this.pattern = pattern;
		this.rootPath = rootPath;
	}
}
