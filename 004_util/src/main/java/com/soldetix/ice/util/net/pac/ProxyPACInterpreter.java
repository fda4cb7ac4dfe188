/*
 * Evaluates a proxy auto-config script, loaded from a URL, for one target URL and host.
 */
package com.soldetix.ice.util.net.pac;

import com.github.markusbernhardt.proxy.selector.pac.JavaxPacScriptParser;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.URL;

/**
 * Runs the FindProxyForURL function of a proxy auto-config (PAC) script.
 */
public class ProxyPACInterpreter {

	public ProxyPACInterpreter() {
	}

	/**
	 * @return the PAC answer, e.g. "PROXY host:port; DIRECT"
	 */
	public String findProxyForURL(URL pac, String url, String host) throws Exception {
		// A new script source and parser are made on every call, so nothing is kept between calls.
		return new JavaxPacScriptParser(new UrlPacScriptSource(pac.toString())).evaluate(url, host);
	}
}
