/*
 * Serves the administration page for usage limit counters. With no action it renders the counter
 * count and the IDs of applications that have rules. With "delete" it first clears the counters
 * and then renders the same page. With "download-usage-limits-counters" it exports the counters to
 * a temporary CSV file and hands that file back as a stream, with download headers set on the
 * reply. constructPage must run before getPage or getPageAsInputStream, since only it fills their
 * fields, and at most one of the two holds a result afterwards.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.io.DeleteOnCloseFileInputStream;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;
import com.soldetix.muse.proxy.util.limits.UsageLimitsRule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class UsageLimitsCounters extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminUsageLimitsCounters.xsl";
    /**
     * Rendered page or short error text, encoded as UTF-8; stays null when the reply is the CSV
     * stream.
     */
    private byte[] replyContent = null;
    /**
     * Set only after a successful CSV export, in which case getPage returns null and the caller
     * must read the file through this stream.
     */
    private InputStream replyContentIS = null;
    /**
     * Kept so the download branch can set Content-Type, Content-Disposition and Content-Length on
     * the outgoing reply.
     */
    private Reply reply = null;
    /**
     * Looked up once from MuseProxy and may be null; each path that reaches a call on it checks
     * for null first.
     */
    private UsageLimitsManager usageLimitsManager = null;

    public UsageLimitsCounters(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
        super(webModuleAdministrator, handledRequest);
        usageLimitsManager = MuseProxy.getUsageLimitsManager();
        this.handledRequest = handledRequest;
        this.reply = reply;
    }

    public void constructPage() {
        String action = null;
        String errorMessage = "";

        // Only the first value of each parameter is used; any extra values are ignored.
        List<String> actionParameterValues = handledRequest.getParameter("action", true);
        List<String> applicationIDParameterValues = handledRequest.getParameter("applicationID", true);

        // Defaults to an empty string when no applicationID is sent, so exportCSV never receives
        // null; for example "applicationID=app1&applicationID=app2" exports with "app1".
        String applicationID = "";
        if (applicationIDParameterValues != null && !applicationIDParameterValues.isEmpty()) {
            applicationID = applicationIDParameterValues.get(0);
        }

        if (actionParameterValues != null && !actionParameterValues.isEmpty()) {
            action = actionParameterValues.get(0);
            if (action.equals("download-usage-limits-counters")) {
                try {
                    // File.createTempFile adds a unique part between the prefix and ".csv", so
                    // concurrent downloads do not share a file; the folder comes from the
                    // TEMPORARY_DIRECTORY option.
                    File csvOutputFile = File.createTempFile("ProxyUsageLimitsCounters", ".csv", new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));

                    // A false result from exportCSV, or a missing manager, sends the short UTF-8
                    // text below as the body instead of a file.
                    if (usageLimitsManager != null && usageLimitsManager.exportCSV(csvOutputFile, applicationID)) {
                        replyContentIS = new DeleteOnCloseFileInputStream(csvOutputFile);

                        reply.setHeaderField("Content-Type", "text/csv");
                        reply.setHeaderField("Content-Disposition", "attachment; filename=\"ProxyUsageLimitsCounters.csv\"");
                        // The length is read after the export has finished, so it matches the
                        // bytes written to the file.
                        reply.setHeaderField("Content-Length", Long.toString(csvOutputFile.length()));
                    } else {
                        errorMessage = "No content in the csv file.";
                        replyContent = errorMessage.getBytes(Charset.forName("UTF-8"));
                        reply.setHeaderField("Content-Type", "text/html");
                    }
                } catch (Exception e) {
                    errorMessage = "Cannot create the csv file.";
                    MuseProxy.log(1, this, errorMessage + ": " + e.getMessage());
                    replyContent = errorMessage.getBytes(Charset.forName("UTF-8"));
                    reply.setHeaderField("Content-Type", "text/html");
                }
            } else if (action.equals("delete")) {
                // Clears the counters and then renders the page, so the count shown reflects the
                // cleared state.
                if (usageLimitsManager != null) {
                    usageLimitsManager.clearUsageLimitsCounters();
                }
                constructXSLPage();
            }

        } else {
            constructXSLPage();
        }
    }

    /**
     * Builds the XML model under the document root: the ACTIVE_TAB marker always, then the counter
     * count and the APPLICATIONS list only when a manager exists. It then transforms the model
     * with the page stylesheet and stores the result as UTF-8 bytes.
     */
    private void constructXSLPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/limits/usageLimitsCounters"));

        if (usageLimitsManager != null) {
            Element numberOfUsageLimitsCounters = adminPageDocument.createElement("USAGE_COUNTERS_COUNT");
            numberOfUsageLimitsCounters.setTextContent(String.valueOf(usageLimitsManager.getNumberOfUsageLimitsCounters()));
            adminNode.appendChild(numberOfUsageLimitsCounters);
            constructPageApplicationsWithLimits(adminNode);
        }

        String pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        replyContent = pageContent.getBytes(Charset.forName("UTF-8"));
    }

    public byte[] getPage() {
        return replyContent;
    }

    public InputStream getPageAsInputStream() {
        return replyContentIS;
    }

    /**
     * Adds one APPLICATION_ID child for each key of the manager's rule map; the rule lists
     * themselves are not read. It is only called after the manager has been checked for null.
     */
    private void constructPageApplicationsWithLimits(Element adminNode) {
        Element applicationsElement = adminPageDocument.createElement("APPLICATIONS");

        Map<String, List<UsageLimitsRule>> rules = usageLimitsManager.getRules();
        for (String applicationID : rules.keySet()) {
            applicationsElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", applicationID));
        }

        adminNode.appendChild(applicationsElement);
    }
}
