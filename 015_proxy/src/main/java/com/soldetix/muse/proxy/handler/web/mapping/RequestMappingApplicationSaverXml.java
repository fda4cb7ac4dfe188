/*
 * Saves an application mapping with only the inherited element writing, since this class overrides
 * nothing.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;

/**
 * Writes an application mapping: only its CLASS, IDENTIFIER and HOST elements.
 */
public class RequestMappingApplicationSaverXml extends RequestMappingSaverXml
{
	public RequestMappingApplicationSaverXml(RequestMappingApplication requestMapping)
	{
		super(requestMapping);
	}
}
