/*
 * Renders the usage limit rules administration page. It marks the active tab, lets the usage
 * limits manager write its rules as XML under the page's root element when that manager exists,
 * and then transforms the document with the rules stylesheet into UTF-8 bytes. constructPage must
 * run before getPage, which otherwise returns null.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class UsageLimitsRules extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminUsageLimitsRules.xsl";
    /**
     * Holds the transformed page; null until constructPage runs.
     */
    private byte[] replyContent = null;
    private UsageLimitsManager usageLimitsManager = null;

    public UsageLimitsRules(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
        usageLimitsManager = MuseProxy.getUsageLimitsManager();

        this.handledRequest = handledRequest;
    }

    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/limits/usageLimitsRules"));
        // Without a manager the page still renders, with only the active tab marker in its XML.
        if (usageLimitsManager != null) {
            usageLimitsManager.constructUsageLimitsRulesAsXML(adminPageDocument, adminNode);
        }
        String pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        replyContent = pageContent.getBytes(Charset.forName("UTF-8"));
    }

    public byte[] getPage() {
        return replyContent;
    }
}
