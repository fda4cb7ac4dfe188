package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.util.KeyStoresManager;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * Assigned Key Stores -  /admin/keyStore/AssignedKeyStores
 */
public class AssignedKeyStores extends WebModuleAdministratorPage{
    private static String PAGE_STYLESHEET = "ProxyAdminAssignedKeyStores.xsl";
    private String pageContent = null;
    private KeyStoresManager keyStoresManager = new KeyStoresManager();

    public AssignedKeyStores(WebModuleAdministrator webModuleAdministrator) {
        super(webModuleAdministrator, null);
    }

    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();

        // we add an element that contains the tab value to know the current active tab
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/keyStore/AssignedKeyStores"));

        // Key Stores manager action
        keyStoresManager.getKeyStoresInfo(adminPageDocument, true);
        // Both calls write into the same document, first with true and then with false, so the
        // stylesheet gets both sets of key store data in that order. AvailableKeyStores makes only
        // the false call.
        keyStoresManager.getKeyStoresInfo(adminPageDocument, false);

        // we apply the stylesheet with the data tree and we get the result
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * Returns null until constructPage has set pageContent; otherwise returns the transformed page
     * as UTF-8 bytes.
     */
    public byte[] getPage() {
        if(pageContent == null)
            return null;

        return pageContent.getBytes(Charset.forName("UTF-8"));
    }

}
