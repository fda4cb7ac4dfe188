package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.util.KeyStoresManager;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * AvailableKeyStores -  /admin/keyStore/AvailableKeyStores
 */
public class AvailableKeyStores extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminAvailableKeyStores.xsl";
    private String pageContent = null;
    private KeyStoresManager keyStoresManager = new KeyStoresManager();

    public AvailableKeyStores(WebModuleAdministrator webModuleAdministrator) {
        // No request is kept because this page reads no request parameters.
        super(webModuleAdministrator, null);
    }

    /**
     * Only the false variant of getKeyStoresInfo is added here, while AssignedKeyStores adds both
     * variants to its document.
     */
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();

        // we add an element that contains the tab value to know the current active tab
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/keyStore/AvailableKeyStores"));

        // Key Stores manager action
        keyStoresManager.getKeyStoresInfo(adminPageDocument, false);

        // we apply the stylesheet with the data tree and we get the result
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * Returns null until constructPage has run; otherwise returns the rendered page encoded as
     * UTF-8.
     */
    public byte[] getPage() {
        if(pageContent == null)
            return null;

        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
