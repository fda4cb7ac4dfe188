/*
 * Holds the settings of one HTTP source. The fields are package-private because
 * HttpModuleConfigurationHandlerXml assigns them directly while reading the file; everything else
 * reads them through the getters. Every field keeps its default until the matching element is
 * read, and hostMappings stays null unless a HOST_MAPPINGS element is present.
 */
package com.soldetix.muse.proxy.application.sources.modules.impl;

import java.net.URL;

import org.apache.commons.collections4.BidiMap;

/**
 * The configuration of a source opened by the HTTP source module, as read by
 * HttpModuleConfigurationHandlerXml from the source's own configuration file.
 */
public class HttpModuleConfigurationData {

	/** the start URL of the source **/
	URL url = null;

	/** the rewriting patterns of the source's navigation sessions; null for the default one of the URL's host **/
	String rewritingPatterns = null;

	/** true when the source is reached by links out of other sources **/
	boolean linkOut = false;

	/** the reuse mode of the source's navigation sessions (see RequestSourceManagerDefault.reuseMode) **/
	byte tryReuse = 0;

	/** host name mappings in Type 3 links: native host (find) to replacing name (replace) **/
	BidiMap<String, String> hostMappings = null;

	/** true to map too long host names of Type 3 links dynamically **/
	boolean dynHostMapping = false;

	public URL getUrl() {
		return url;
	}

	public String getRewritingPatterns() {
		return rewritingPatterns;
	}

	public boolean isLinkOut() {
		return linkOut;
	}

	public byte getTryReuse() {
		return tryReuse;
	}

	public BidiMap<String, String> getHostMappings() {
		return hostMappings;
	}

	public boolean isDynHostMapping() {
		return dynHostMapping;
	}
}
