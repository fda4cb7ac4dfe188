/*
 * Holds the activation rules of a web context, filled in by the XML handler it creates for itself.
 * The getters hand out the live lists, so the handler's clearing and refilling on every load is
 * what callers see.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that decide which requests activate a web context: URL rules (a pattern and the root
 * path it gives), server IP rules (the local address the request came in on) and an expiry date
 * (yyyy, yyyy-MM or yyyy-MM-dd).
 */
public class WebContextActivationRules
{
	private List<URLPattern> urlRules = new ArrayList<URLPattern>();
	private List<IPRule> serverIpRules = new ArrayList<IPRule>();
	private String expiry = null;
	/**
	 * Built with this object, so every load writes into these same lists and this expiry; a null
	 * expiry means no EXPIRY element was read.
	 */
	private WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = new WebContextActivationRulesElementHandlerXml(this);

	public List<URLPattern> getUrlRules()
	{
		return urlRules;
	}

	public List<IPRule> getServerIpRules()
	{
		return serverIpRules;
	}

	public String getExpiry()
	{
		return expiry;
	}

	public void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}

	public WebContextActivationRulesElementHandlerXml getWebContextActivationRulesElementHandlerXml()
	{
		return webContextActivationRulesElementHandlerXml;
	}
}
