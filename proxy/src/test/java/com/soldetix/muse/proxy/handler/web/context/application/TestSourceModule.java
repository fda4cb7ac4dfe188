package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * Plays the source modules library in the tests: starts the navigation session of a source at the
 * URL of its configuration file (whose host its pages may reach), or, with FORM true there, asks for the redirect form page.
 */
public class TestSourceModule extends SourceModule {

    public TestSourceModule(RequestParameters requestParameters, SourceModuleData sourceModuleData, WebContext parentWebContext, WebModule parentWebModule) {
        super(requestParameters, sourceModuleData, parentWebContext, parentWebModule);
    }

    @Override
    public void process(NavigationSession navigationSession) throws Exception {
        Document configuration = ICEXmlUtil.createXmlDocument(new File(sourceModuleData.getConfigurationFilePath()), false);
        URL url = new URL(ICEXmlUtil.getTagValue(configuration, "URL").trim());
        navigationSession.setProperty("APPLICATION_TARGET_HOST", url.getHost() + ":" + url.getPort());
        navigationSession.setProperty("APPLICATION_TARGET_PATH", url.getFile());
        navigationSession.setProperty("REWRITING_PATTERN", url.getHost());
        if ("true".equals(ICEXmlUtil.getTagValue(configuration, "FORM"))) {
            navigationSession.setProperty("RDR", "true");
            navigationSession.setProperty("RDRP", "RedirForm.html");
            navigationSession.setProperty("RDRPS", "q=from+form");
        }
    }

    @Override
    public String getUrl2Reuse() {
        return null;
    }
}
