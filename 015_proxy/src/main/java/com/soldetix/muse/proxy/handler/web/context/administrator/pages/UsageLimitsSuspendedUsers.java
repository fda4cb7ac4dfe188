/*
 * Serves the suspended users administration page, driven by the first "action" parameter.
 * "unsuspend" lifts suspensions for the given user IDs, and "unsuspend-from-application" removes
 * the usage counters of the given applications. "search" narrows the listing by application and
 * user name. These three, and a request without an action, end by rendering the listing through
 * constructXSLPage. "download" instead exports the suspended users to a temporary CSV file
 * returned as an attachment stream, or sets a short error text. constructPage must run before
 * getPage or getPageAsInputStream.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.io.DeleteOnCloseFileInputStream;
import com.soldetix.muse.proxy.util.limits.SuspendedUsersManager;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;
import com.soldetix.muse.proxy.util.limits.UsageLimitsRule;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class UsageLimitsSuspendedUsers extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminUsageLimitsSuspendedUsers.xsl";
    /**
     * Used only by the download branch to set the CSV or error headers.
     */
    private Reply reply = null;
    private byte[] replyContent = null;
    /**
     * Set only after a successful export; getPage then returns null.
     */
    private InputStream replyContentIS = null;
    private UsageLimitsManager usageLimitsManager = null;
    private SuspendedUsersManager suspendedUsersManager = null;

    public UsageLimitsSuspendedUsers(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
        super(webModuleAdministrator, handledRequest);
        // Both managers come from MuseProxy and may be null; each branch checks the ones it calls.
        this.usageLimitsManager  = MuseProxy.getUsageLimitsManager();
        this.suspendedUsersManager = MuseProxy.getSuspendedUsersManager();

        this.handledRequest = handledRequest;
        this.reply = reply;
    }

    public void constructPage() {
        String action = null;
        String errorMessage = null;

        List<String> actionParameterValues = handledRequest.getParameter("action", true);

        if (actionParameterValues != null && !actionParameterValues.isEmpty()) {
            action = actionParameterValues.get(0);

            if (action.equals("unsuspend")) {
                List<String> suspendedUsersIDParameterValues = handledRequest.getParameter("suspended-user-id", true);
                // All "suspended-user-id" values go to the manager in one call, so one request can
                // unsuspend several users; the call happens only when both managers exist.
                if (suspendedUsersIDParameterValues != null && !suspendedUsersIDParameterValues.isEmpty() && suspendedUsersManager != null && usageLimitsManager != null) {
                    suspendedUsersManager.unsuspendUsersByUserID(suspendedUsersIDParameterValues);
                }
                // The listing is rebuilt after the change with no filters, so it shows the
                // remaining suspensions.
                constructXSLPage(null, null);
            } else if (action.equals("unsuspend-from-application")) {
                 List<String> applicationIDParametersValues = handledRequest.getParameter("applicationID", true);

                if (usageLimitsManager != null) {
                    // Every applicationID value is forwarded together, with the boolean argument
                    // fixed to false.
                    usageLimitsManager.removeUsageLimitsCountersForApplications(applicationIDParametersValues, false);
                }
                constructXSLPage(null, null);
            } else if (action.equals("search")) {
                List<String> usernameParameterValues = handledRequest.getParameter("userName", true);
                List<String> applicationIDParameterValues = handledRequest.getParameter("applicationID", true);

                // Filtering needs both values. For example, "action=search&userName=bob" without
                // an applicationID falls back to constructXSLPage(null, null), the same call as
                // with no action.
                if (applicationIDParameterValues != null && !applicationIDParameterValues.isEmpty() && usernameParameterValues != null && !usernameParameterValues.isEmpty()) {
                    constructXSLPage(applicationIDParameterValues.get(0), usernameParameterValues.get(0));
                } else {
                    constructXSLPage(null, null);
                }
            } else if (action.equals("download")) {
                try {
                    // Same temporary-file scheme as the counters page: a unique name with the
                    // SuspendedUsers prefix in the TEMPORARY_DIRECTORY folder.
                    File csvOutputFile = File.createTempFile("SuspendedUsers", ".csv", new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));

                    // A missing manager or a false export result sends the short error text as
                    // HTML instead of a file.
                    if (suspendedUsersManager != null && suspendedUsersManager.exportCSV(csvOutputFile)) {
                        replyContentIS = new DeleteOnCloseFileInputStream(csvOutputFile);

                        reply.setHeaderField("Content-Type", "text/csv");
                        reply.setHeaderField("Content-Disposition", "attachment; filename=\"MuseProxySuspendedUsers.csv\"");
                        // The length is taken after the export has written the file, so it matches
                        // the streamed bytes.
                        reply.setHeaderField("Content-Length", Long.toString(csvOutputFile.length()));
                    } else {
                        errorMessage = "No content in the csv file.";
                        replyContent = errorMessage.getBytes(Charset.forName("UTF-8"));
                        reply.setHeaderField("Content-Type", "text/html");
                    }
                } catch (Exception e) {
                    // Any exception from creating or writing the file is logged at level 1 and
                    // replaced by a plain error text.
                    errorMessage = "Cannot create the csv file.";
                    MuseProxy.log(1, this, errorMessage + ": " + e.getMessage());
                    replyContent = errorMessage.getBytes(Charset.forName("UTF-8"));
                    reply.setHeaderField("Content-Type", "text/html");
                }
            }
        } else {
            constructXSLPage(null, null);
        }
    }

    /**
     * Null arguments are passed straight to getSuspendedUsers, which writes its XML under the
     * root. The APPLICATIONS list is added only when both managers exist, because it is nested
     * inside the suspended users check.
     */
    private void constructXSLPage(String applicationID, String userName) {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/limits/usageLimitsSuspendedUsers"));

        //build the other xml elements
        if (suspendedUsersManager != null) {
            suspendedUsersManager.getSuspendedUsers(adminPageDocument, adminNode, applicationID, userName);
            if (usageLimitsManager != null) {
                constructPageApplicationsWithLimits(adminNode);
            }
        }

        String pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        replyContent = pageContent.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Adds one APPLICATION_ID child for each key of the rule map. It is only reached after both
     * managers have been checked for null.
     */
    private void constructPageApplicationsWithLimits(Element adminNode) {
        Element applicationsElement = adminPageDocument.createElement("APPLICATIONS");

        Map<String, List<UsageLimitsRule>> rules = usageLimitsManager.getRules();
        for (String applicationID : rules.keySet()) {
            applicationsElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", applicationID));
        }

        adminNode.appendChild(applicationsElement);
    }

    public byte[] getPage() {
        return replyContent;
    }

    public InputStream getPageAsInputStream() {
        return replyContentIS;
    }
}
