/*
 * Builds the admin page that lists cached files, storing the transformed result in pageContent so
 * that getPage can return it, which means constructPage must run first. The request's parameters
 * are copied into a PARAMETERS element. The per-server caches are copied under the servers
 * manager's cache lock, and one cache is chosen: the only one if there is exactly one, otherwise
 * the one named by the serverIP parameter. With no chosen cache the page lists the servers' caches
 * and the cache-enabled flag; with one, it shows that cache's file statistics, filtered, sorted
 * and paged from request parameters.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that extends WebModuleAdministratorPage and represent the page which displays the cache files -  /admin/cache/files
 */
public class CacheFiles extends WebModuleAdministratorPage {
    /**
     * Used when a single cache has been chosen and its files are listed.
     */
    private static String PAGE_STYLESHEET_CACHE_FILES = "ProxyAdminCacheFiles.xsl";
    /**
     * Used when no single cache could be chosen, so the page lists caches per server instead.
     */
    private static String PAGE_STYLESHEET_SERVERS_CACHE_FILES = "ProxyAdminServersCacheFiles.xsl";
    /**
     * Stays null until constructPage has run, and getPage returns null while it is null.
     */
    private String pageContent = null;

    /**
     * The request is kept by the superclass because constructPage reads every filter, sort and
     * paging value from it.
     */
    public CacheFiles(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    /**
     * Constructs the page
     */
    public void constructPage() {
        // The root element collects every data node the stylesheet reads.
        Element adminNode = adminPageDocument.getDocumentElement();

        // returns the parameters as xml tree
        // name of node is PARAMETERS
        Node parametersNode = adminPageDocument.createElement("PARAMETERS");
        // Each parameter maps to a list of values, and only the first value of each is echoed into
        // PARAMETERS. A null map skips both the echo and the serverIP lookup.
        Map<String, List<String>> parameters = handledRequest.getParameters(true);
        String serverIP = null;
        if(parameters != null) {
            Set<String> keyParametersSet = parameters.keySet();
            Iterator<String> iterator = keyParametersSet.iterator();
            while(iterator.hasNext())
            {
                String key = iterator.next();
                List<String> values = parameters.get(key);
                if ((values != null) && !values.isEmpty())
                {
                    // we take the first value of vector; it is assumed that there is only one
                    String value = values.get(0);
                    // A parameter whose value list is null or empty gets no PARAMETER element.
                    Element parameterNode = (Element)ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", value);
                    parameterNode.setAttribute("name", key);
                    parametersNode.appendChild(parameterNode);
                }
            }
            // Appended once after the loop, so an empty but non-null map still adds an empty
            // PARAMETERS element.
            adminNode.appendChild(parametersNode);
            // This is the cache the user asked for. It is only a request, because a single
            // configured cache overrides it below.
            List<String> serverIPs = parameters.get("serverIP");
            if(serverIPs != null && !serverIPs.isEmpty())
            {
                try
                {
                    serverIP = serverIPs.get(0);
                }
                catch(Exception ex)
                {
                }
            }
        }
        //If there is a single cache than there is no need to get the xml file from the servers
        Map<String, Cache> currentCachePerServerIPMap = new HashMap<String, Cache>();
        // The map is copied while holding the shared lock, so the rest of the method works on a
        // stable snapshot outside the lock. Entries with null caches are left out, so
        // numberOfCaches counts only real caches.
        synchronized (MuseProxy.getServersManager().getCacheLock()) {
            Set<String> serverIPsSet = MuseProxy.getServersManager().getCachePerServerIPMap().keySet();
            for (String tmpServerIP : serverIPsSet) {
                Cache tmpCache = (Cache) MuseProxy.getServersManager().getCachePerServerIPMap().get(tmpServerIP);
                if(tmpCache != null)
                {
                    currentCachePerServerIPMap.put(tmpServerIP, tmpCache);
                }
            }
        }
        Cache currentCache = null;
        int numberOfCaches= currentCachePerServerIPMap.size();
        // With exactly one cache the requested serverIP is replaced by that cache's key. For
        // example, a request for serverIP=a when the only cache is under b shows cache b.
        if(numberOfCaches == 1)
        {
            Set<String> serverIPsSet = currentCachePerServerIPMap.keySet();
            Iterator iterator = serverIPsSet.iterator();
            if(iterator.hasNext())
            {
                String tmpServerIP = (String)iterator.next();
                serverIP = tmpServerIP;
                currentCache = currentCachePerServerIPMap.get(serverIP);
            }
        }
        // With several caches the requested IP picks its cache. An IP that is not in the snapshot
        // gives null and falls back to the servers listing.
        if(serverIP != null)
        {
            currentCache = currentCachePerServerIPMap.get(serverIP);
        }
        // we add an element that contains the tab value to know the current active tab

        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument , "ACTIVE_TAB", "/admin/cache/files"));
        String stylesheet = null;
        // The servers listing is used when there are no caches at all, when several exist and no
        // serverIP was given, or when the given serverIP matched none of them.
        if(currentCache == null)
        {
            // we add an element that contains the tab value to know the current active tab
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument , "ACTIVE_TAB", "/admin/cache/files"));
            // we add an element that contains the information whether the cache is enabled
            if(MuseProxy.getOptions().getBoolean("CACHE_ENABLED"))
                adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "CACHE_ENABLED", "true"));
            else
                adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "CACHE_ENABLED", "false"));

            //in this case we process the caches
            adminNode.appendChild(WebModuleAdministrator.caches(adminPageDocument));
            stylesheet = PAGE_STYLESHEET_SERVERS_CACHE_FILES;
        }
        else
        {
            // we process the parameters of request (filters) and we store them in a hashtable
            Hashtable<String, String> filter = new Hashtable<String, String>();
            // Each filter key is stored only when its first value is non-empty, so empty form
            // fields put no constraint on the listing.
            List<String> parameterValues = handledRequest.getParameter("url", true);
            String token = null;
            if ((parameterValues != null) && !parameterValues.isEmpty()) {
                token = parameterValues.get(0);
                if ((token != null) && ( token.length() > 0 ) ) {
                    filter.put("url", token);
                }
            }

            parameterValues = handledRequest.getParameter("sizeMin", true);
            if ((parameterValues != null) && !parameterValues.isEmpty()) {
                token = parameterValues.get(0);
                if ((token != null) && ( token.length() > 0 )) {
                    filter.put("sizeMin", token);
                }
            }

            parameterValues = handledRequest.getParameter("sizeMax", true);
            if ((parameterValues != null) && !parameterValues.isEmpty()) {
                token = parameterValues.get(0);
                if ((token != null) && ( token.length() > 0 ) ) {
                    filter.put("sizeMax", token);
                }
            }

            parameterValues = handledRequest.getParameter("lastAccessedTimeFrom", true);
            if ((parameterValues != null) && !parameterValues.isEmpty()) {
                token = parameterValues.get(0);
                if ((token != null) && ( token.length() > 0 ) ) {
                    filter.put("lastAccessedTimeFrom", token);
                }
            }

            parameterValues = handledRequest.getParameter("lastAccessedTimeUntil", true);
            if ((parameterValues != null) && !parameterValues.isEmpty()) {
                token = parameterValues.get(0);
                if ((token != null) && ( token.length() > 0 ) ) {
                    filter.put("lastAccessedTimeUntil", token);
                }
            }
            // Sort order and column are passed through unvalidated and may stay null when absent.
            String sortOrder = null;
            parameterValues = handledRequest.getParameter("sortOrder", true);
            if ((parameterValues != null) && !parameterValues.isEmpty())
                sortOrder = parameterValues.get(0);

            String sortParameter = null;
            parameterValues = handledRequest.getParameter("sortColumn", true);
            if ((parameterValues != null) && !parameterValues.isEmpty())
                sortParameter = parameterValues.get(0);

            // we process the parameters : 'start' and 'perPage' if they exists
            int start = 1;
            // Paging defaults to start 1 with 10 rows per page. A non-numeric start or perPage
            // value makes Integer.parseInt throw NumberFormatException, which this method does not
            // catch.
            int perPage= 10;
            String startStr = null;
            parameterValues = handledRequest.getParameter("start", true);
            if ((parameterValues != null) && !parameterValues.isEmpty())
                startStr = parameterValues.get(0);
            String perPageStr = null;
            parameterValues = handledRequest.getParameter("perPage", true);
            if ((parameterValues != null) && !parameterValues.isEmpty())
                perPageStr = parameterValues.get(0);

            if (startStr != null)
                start = Integer.parseInt(startStr);

            if (perPageStr != null)
                perPage = Integer.parseInt(perPageStr);

            // The chosen cache builds the statistics node itself from the filter, paging and sort
            // values.
            adminNode.appendChild(currentCache.generateFilesStatistics(filter, start, perPage, adminPageDocument, sortOrder, sortParameter));

            // perPage is echoed so the stylesheet can build paging links with the same page size.
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "perPage", perPage+""));

            Node cacheNode = adminPageDocument.createElement("CACHE");
            adminPageDocument.getDocumentElement().appendChild(cacheNode);
            // The IP tells the stylesheet which server's cache is shown. After the single-cache
            // case this is the cache's own key.
            cacheNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "IP", serverIP));
            stylesheet = PAGE_STYLESHEET_CACHE_FILES;
        }

        // Added on both branches, so the stylesheet always knows whether a server choice applies.
        adminPageDocument.getDocumentElement().appendChild(ProxyUtil.createXmlNode(adminPageDocument, "NUMBER_OF_CACHES", numberOfCaches+""));
        // we apply the stylesheet with the data tree and we get the result
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, stylesheet , Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * This method returns the held page contents as <code>byte[]</code>
     *
     * @return a <code>byte[]</code> array with held page contents
     */
    public byte[] getPage() {
        // Null means constructPage has not run or the stylesheet returned nothing.
        if (pageContent == null) {
            return null;
        }
        // The page text is encoded as UTF-8 bytes for the response.
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
