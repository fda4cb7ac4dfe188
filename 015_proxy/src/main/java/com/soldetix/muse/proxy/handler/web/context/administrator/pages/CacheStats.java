/*
 * Builds the admin cache-statistics page. Under the servers manager's cache lock it copies every
 * per-server cache. It then appends each non-null cache's own statistics node and transforms the
 * document through the stylesheet. getPage returns the result as UTF-8 bytes once constructPage
 * has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Cache Stats -  /admin/cache/stats
 */
public class CacheStats extends WebModuleAdministratorPage{
    private static String PAGE_STYLESHEET = "ProxyAdminCacheStatus.xsl";
    private String pageContent = null;

    public CacheStats(WebModuleAdministrator webModuleAdministrator) {
        super(webModuleAdministrator, null);
    }

    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        // we add an element that contains the tab value to know the current active tab
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument , "ACTIVE_TAB", "/admin/cache/stats"));

        // Copying the values while holding the lock lets the slower statistics work below run
        // without holding it.
        List<Cache> currentCaches = new ArrayList<Cache>();
        synchronized (MuseProxy.getServersManager().getCacheLock()) {
            currentCaches.addAll(MuseProxy.getServersManager().getCachePerServerIPMap().values());
        }

        // One statistics node is appended per non-null cache, in the map's iteration order. With
        // no caches only ACTIVE_TAB reaches the stylesheet.
        for (Cache currentCache : currentCaches)
            if (currentCache != null)
                adminNode.appendChild(currentCache.specificStatistics(adminPageDocument));

        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * Returns null until constructPage has stored a result.
     */
    public byte[] getPage() {
        if(pageContent == null)
            return null;

        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
