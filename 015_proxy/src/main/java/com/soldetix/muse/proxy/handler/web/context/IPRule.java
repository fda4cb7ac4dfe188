/*
 * An immutable pair of strings with no checks. The constructor accepts any type and value,
 * including null, and the getters return them unchanged.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.io.Serializable;

/**
 * An ALLOW or DENY rule with an address template, such as "127.0.0.1" or "10.0.*.*".
 */
public class IPRule implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type = null;
	private String value = null;

	public IPRule(String type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
}
