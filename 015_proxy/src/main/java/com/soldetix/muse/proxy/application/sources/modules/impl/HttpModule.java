/*
 * Starts a source's navigation session from the source's configuration file. process loads the
 * file into configurationData, chooses the target URL, and stores it on the session together with
 * its host, path and rewriting patterns. The target is the configured start URL unless the
 * request's url or qurl parameter matches the rewriting patterns. Only process fills
 * configurationData, so getUrl2Reuse returns null before process has run.
 */
package com.soldetix.muse.proxy.application.sources.modules.impl;

import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.net.URL;

/**
 * The source module of the sites reached over HTTP(S): it starts the navigation session of a source
 * from the source's configuration file (see HttpModuleConfigurationHandlerXml), so that the request
 * source manager redirects the client to the rewritten URL of that session.
 */
public class HttpModule extends SourceModule {

	/** the configuration of the source, read by process **/
	protected HttpModuleConfigurationData configurationData = new HttpModuleConfigurationData();

	public HttpModule(RequestParameters requestParameters, SourceModuleData sourceModuleData,
			WebContext parentWebContext, WebModule parentWebModule) {
		super(requestParameters, sourceModuleData, parentWebContext, parentWebModule);
	}

	/**
	 * Sets the target host and path of the navigation session and its rewriting patterns (the
	 * configured ones, else the default ones of the start URL's host). The target is the request's
	 * url (or qurl) parameter, as a Type 1 link or a shortcut URL gives it, when the rewriting
	 * patterns match it, else the start URL of the source. A client whose address matches the IP
	 * redirects of the source is sent to the native URL instead (RDR).
	 */
	@Override
	public void process(NavigationSession navigationSession) throws Exception {
		// The handler writes straight into configurationData. load throws when the file or its URL
		// is missing, so getUrl is not null once load returns.
		HttpModuleConfigurationHandlerXml handler = new HttpModuleConfigurationHandlerXml(configurationData);
		handler.setParentWebContext(parentWebContext);
		handler.setConfigurationFilePath(sourceModuleData.getConfigurationFilePath());
		handler.load();

		String rewritingPatterns = configurationData.getRewritingPatterns();
		if (rewritingPatterns == null) {
			// With no configured patterns, the default is derived from the full start URL.
			rewritingPatterns = MuseProxyServerUtils.getRewritingPatternDefaultValue(configurationData.getUrl().toString());
		}
		URL target = configurationData.getUrl();
		String url = (String) requestParameters.getParameterFirstValue("url");
		// qurl is read only when url is absent or blank.
		if (url == null || url.trim().isEmpty()) {
			url = (String) requestParameters.getParameterFirstValue("qurl");
		}
		// A url that does not match the patterns is ignored and the start URL is kept. A value
		// that matches but does not parse makes new URL throw MalformedURLException out of
		// process.
		if (url != null && MuseProxyUtils.matchRewritingPatterns(url.trim(), rewritingPatterns, true, null)) {
			target = new URL(url.trim());
		}

		navigationSession.setRewrittenURL(target.toString());
		navigationSession.setProperty("APPLICATION_TARGET_HOST", (target.getPort() == -1) ? target.getHost() : target.getHost() + ":" + target.getPort());
		navigationSession.setProperty("APPLICATION_TARGET_PATH", target.getFile().isEmpty() ? "/" : target.getFile());
		navigationSession.setProperty("REWRITING_PATTERN", rewritingPatterns);
		if (testIpRedirects()) {
			navigationSession.setProperty("RDR", "true");
		}
	}

	/**
	 * The start URL of the source, where a reused navigation session of the source goes.
	 */
	@Override
	public String getUrl2Reuse() {
		return (configurationData.getUrl() == null) ? null : configurationData.getUrl().toString();
	}
}
