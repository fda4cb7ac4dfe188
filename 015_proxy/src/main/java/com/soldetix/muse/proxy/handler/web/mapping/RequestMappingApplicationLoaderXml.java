/*
 * Loads an application mapping with only the inherited element handling, since this class
 * overrides nothing.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;

/**
 * The application mapping has no settings of its own: the applications carry their activation
 * rules. Only IDENTIFIER and HOST are read.
 */
public class RequestMappingApplicationLoaderXml extends RequestMappingLoaderXml
{
	public RequestMappingApplicationLoaderXml(RequestMappingApplication requestMapping)
	{
		super(requestMapping);
	}
}
