/*
 * Shows the JAAS policy file on an admin page and lets it be edited. When the request's action is
 * updateTextFile, the submitted textEdit value is written to the file first. The file is then read
 * back, together with any write error message, into the document, which is transformed through the
 * stylesheet. getPage returns the result as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;

/**
 * JAASPolicy Page - /admin/JaasPolicy
 */
public class JAASPolicy extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminShowJaasPolicyFile.xsl";
    /**
     * The ${MUSE_HOME} placeholder is passed unchanged to both updateFile and showFile.
     */
    private static String JAAS_POLICY_FILE_NAME = "${MUSE_HOME}/proxy/java.policy";
    private String pageContent = null;


    public JAASPolicy(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        String action = null;
        // Only the first value of action is used. Any other value, or none, just shows the file.
        List<String> parameterValues = handledRequest.getParameter("action" , true);
        if((parameterValues != null) && !parameterValues.isEmpty())
            action = parameterValues.get(0);
        String textEditError = null;
        // Surrounding whitespace is ignored, but the match is case-sensitive.
        if( (action != null) && action.trim().equals("updateTextFile"))
        {
            // Stays null when the parameter is absent, and null is passed on to updateFile as is.
            String textEdit = null;
            parameterValues = handledRequest.getParameter("textEdit" , true);
            if((parameterValues != null) && !parameterValues.isEmpty())
                textEdit = parameterValues.get(0);
            try
            {
                // The update runs before showFile, so a successful write is what the page
                // displays.
                webModuleAdministrator.updateFile(JAAS_POLICY_FILE_NAME, textEdit);
            }
            catch(Exception ex)
            {
                // The exception message is kept rather than rethrown, so the page still renders
                // and showFile can report the error next to the file.
                textEditError = ex.getMessage();
            }
        }
         // we add an element that contains the tab value to know the current active tab
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument , "ACTIVE_TAB", "/admin/JaasPolicy"));
        // Reads the file and the possible error into one node for the stylesheet.
        adminNode.appendChild(WebModuleAdministrator.showFile(JAAS_POLICY_FILE_NAME, textEditError, adminPageDocument));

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
