/*
 * A thin wrapper over a HashMap. Adding a type a second time replaces its earlier value, and
 * asking for a type that is absent returns null. Keys are Objects, so lookups need an equal key.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The credentials found in a request, by kind (see AuthenticationAccessDetailType).
 */
public class AuthenticationAccessDetails
{
	private Map<Object, Object> accessDetails = new HashMap<Object, Object>();

	public void addAccessDetail(Object type, Object value)
	{
		accessDetails.put(type, value);
	}

	public Object getAccessDetail(Object type)
	{
		return accessDetails.get(type);
	}
}
