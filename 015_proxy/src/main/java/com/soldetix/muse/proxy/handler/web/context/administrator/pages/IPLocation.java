/*
 * Builds the admin IP-location page. It sets a flag element for the enabled or error state of the
 * location service and adds the configured database file path when there is one. It then
 * transforms the document through the stylesheet, and getPage returns the result as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;

import java.io.File;
import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * IPLocation Page - /admin/IPLocation
 */
public class IPLocation extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminIPLocation.xsl";
    private String pageContent = null;

    public IPLocation(WebModuleAdministrator webModuleAdministrator) {
        super(webModuleAdministrator, null);
    }

    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        // we add an element that contains the tab value to know the current active tab
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument , "ACTIVE_TAB", "/admin/IPLocation"));
        // Boolean.valueOf is true only for "true", ignoring case, and false for null. The outcomes
        // are: enabled with no error sets IP_LOCATION_ENABLED; any service error sets
        // IP_LOCATION_ERROR whatever the option says; disabled with no error sets neither.
        if(Boolean.valueOf(MuseProxy.getOptions().getString("IP_LOCATION_ENABLED")) && !IPLocationServiceManager.isError())
        {
            // we add an element that contains the information that the Location is enabled
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "IP_LOCATION_ENABLED", "true"));
        }
        else if(IPLocationServiceManager.isError())
        {
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "IP_LOCATION_ERROR", "true"));
        }

        // The path comes from the service manager given the proxy options, and a null path adds no
        // database element.
        String geoIpDatabaseFilePath = IPLocationServiceManager.getGeoIpDatabaseFilePath(MuseProxy.getOptions());
        if (geoIpDatabaseFilePath != null) {
            // replace \ with /
            if (File.separatorChar == '\\') {
                // Only on Windows-style separators, and only when a path mixes both kinds, is
                // every backslash made a slash. For example, C:\muse/geo\db.dat becomes
                // C:/muse/geo/db.dat, while C:\muse\db.dat is left unchanged.
                if (geoIpDatabaseFilePath.contains("/") && geoIpDatabaseFilePath.contains("\\")) {
                    geoIpDatabaseFilePath = geoIpDatabaseFilePath.replace('\\', '/');
                }
            }
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "IP_LOCATION_DATABASE_FILE", geoIpDatabaseFilePath));
        }


        // we apply the stylesheet with the data tree and we get the result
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
