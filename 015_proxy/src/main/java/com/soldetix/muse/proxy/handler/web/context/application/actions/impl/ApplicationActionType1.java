/*
 * Produces the reply for a type 1 login: if a Type1Form.html template exists under the web
 * context's www/login directory, it renders it through freemarker with an added actionURL;
 * otherwise it builds an auto-submitting HTML POST form that replays the request parameters as
 * hidden inputs. Both paths get their target from obtainActionURL, which upgrades a plain http
 * request to an absolute https URL when the module or the port options call for it. Any failure is
 * converted into a NotFoundReplyException carrying a localized message, with the IOException case
 * and the general case using different message keys.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the logic of login by type 1 in the secured or public application
 */
public class ApplicationActionType1 extends ApplicationAction {

    /**
     * Constructor. Simple
     * 
     * @param webModule reference to the parent web module
     * @param authenticationGroupIdentifier reference to the authentication group
     */
    public ApplicationActionType1(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        super(webModule, authenticationGroupIdentifier);
    }

    /**
     * Maps the login url
     * 
     * @return the actionURL
     */
    private String obtainActionURL() {
        // The result is either an absolute https URL built from the Host header plus the request
        // path, or the bare path when no upgrade applies or the upgrade fails.
        String actionURL = null;
        Request handledRequest = webModule.getHandledRequest();
        String path = handledRequest.getPath();
        // An empty or missing path becomes "/", so both the https URL and the fallback point at
        // the root.
        if (path == null || path.isEmpty()) {
            path = "/";
        }

        // The upgrade happens only for a plain http request, and only if the module enforces HTTPS
        // or the plain port is disabled while the SSL port is enabled; Boolean.valueOf of a
        // missing option gives false, which counts as disabled.
        if ("http".equals(MuseProxyServerUtils.getProtocolForRequest(handledRequest))
            && (webModule.isEnforceHTTPS() || (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")) && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED"))))) {
            // The cookie ID is unset here, before any redirect target is chosen, and only on the
            // branch that moves the client to https.
            CookieConfigProcessor.unsetCookieIDIfPresent(handledRequest);
            String host = handledRequest.getHeaderField("Host");
            // Without a Host header no absolute URL can be formed, so actionURL stays null and the
            // path is used.
            if (host != null && host.length() > 0) {
                host = MuseProxyServerUtils.adjustPort(host, "https");

                actionURL = "https://" + host;
                if (path != null) {
                    try {
                        actionURL = new URL(new URL(actionURL), path).toString();
                    } catch (MalformedURLException e) {
                        // A malformed combination is discarded so that the check below falls back
                        // to the raw path.
                        actionURL = null;
                    }
                }
            }
        }

        if (actionURL == null) {
            actionURL = path;
        }

        return actionURL;
    }

    /**
     * Initialize freemarker
     */
    @Override
    protected void initFreemarker() {
        // The parent fills the inherited parameters map first; actionURL is added afterwards so
        // the template can reference it.
        super.initFreemarker();

        String actionURL = obtainActionURL();

        parameters.put("actionURL", actionURL);
    }

    /**
     * Prepare reply, from template or from original request
     * 
     * @throws Exception exception
     */
    @Override
    public void run() throws Exception {

        String loginFormRelativePath = "Type1Form.html";
        // ${WEB_CONTEXT_HOME} is expanded by the parent web context, and the login form is looked
        // up in its www/login directory.
        String resolvedLoginHome = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www/login");

        // first try to see if the form default template exists in the login directory
        try {
            File f = new File(resolvedLoginHome, loginFormRelativePath);
            if (f.exists()) {
                // The relative path is what applyFreemarker loads, while the absolute path,
                // canonical or normalized depending on the context setting, is what constructReply
                // receives.
                String relativeToAppPath = "login/" + loginFormRelativePath;
                String loginFormPath = relativeToAppPath;
                if (webModule.getParentWebContext().isUseCanonicalPath()) {
                    loginFormPath = f.getCanonicalPath();
                } else {
                    loginFormPath = f.toPath().toAbsolutePath().normalize().toString();
                }

                // This call must come before applyFreemarker, because it fills the parameters the
                // template is rendered with.
                initFreemarker();

                byte[] pageContent = applyFreemarker(relativeToAppPath, "");
                constructReply(200, "Ok", pageContent, loginFormPath, "UTF-8");
            } else {    // if not, then it needs to be generated from the request parameters
                RequestParameters rp = webModule.getRequestParameters();

                // A missing parameter set throws a plain Exception, which the second catch turns
                // into the construction-exception reply.
                if (rp == null) {
                    throw new Exception("Parameters cannot be missing");
                }

                String actionURL = obtainActionURL();

                Map<String, Object> parameters = rp.getParameters();
                if(parameters == null) {
                    throw new Exception("Parameters cannot be missing");
                }

                StringBuilder htmlRedir = new StringBuilder();
                htmlRedir.append("<!DOCTYPE html>\r\n" +
                        "<html>\r\n" +
                        "    <head>\r\n" +
                        "        <meta charset=\"utf-8\" />\r\n" +
                        "            </head>\r\n" +
                        "    <body onload=\"document.forms[0].submit()\">\r\n" +
                        "        <noscript>\r\n" +
                        "            <p>\r\n" +
                        "                <strong>Note:</strong> Since your browser does not support JavaScript,\r\n" +
                        "                you must press the Continue button once to proceed.\r\n" +
                        "            </p>\r\n" +
                        "        </noscript>\r\n" +
                        "        \r\n" +
                        "        <form action=\"");
                // The action URL and every parameter name and value are HTML-escaped, since they
                // are placed inside double-quoted attributes.
                htmlRedir.append(MuseProxyServerUtils.escapeHTML(actionURL));
                htmlRedir.append("\" method=\"post\">\r\n" +
                                 "            <div>");


                Set<Map.Entry<String, Object>> entries = parameters.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    // A String value becomes one hidden input, a List value becomes one input per
                    // element under the same name, and values of any other type are left out of
                    // the form.
                    if (entry.getValue() instanceof String) {
                        htmlRedir.append("<input type=\"hidden\" name=\"").append(MuseProxyServerUtils.escapeHTML(entry.getKey())).append("\" value=\"").append(MuseProxyServerUtils.escapeHTML((String) entry.getValue())).append("\"/>\r\n");
                    } else if (entry.getValue() instanceof List) {
                        List<String> values = (List<String>) entry.getValue();

                        for (String value : values) {
                            htmlRedir.append("<input type=\"hidden\" name=\"").append(MuseProxyServerUtils.escapeHTML(entry.getKey())).append("\" value=\"").append(MuseProxyServerUtils.escapeHTML(value)).append("\"/>\r\n");
                        }
                    }
                }

                htmlRedir.append("            </div>\r\n" +
                        "            <noscript>\r\n" +
                        "                <div>\r\n" +
                        "                    <input type=\"submit\" value=\"Continue\"/>\r\n" +
                        "                </div>\r\n" +
                        "            </noscript>\r\n" +
                        "        </form>\r\n" +
                        "            </body>\r\n" +
                        "</html>");

                byte[] pageContent = htmlRedir.toString().getBytes("UTF-8");
                // No file backs this page, so the bare form name is passed where the template
                // branch passes a file path.
                constructReply(200, "Ok", pageContent, loginFormRelativePath, "UTF-8");
            }

            // the external [and malformed] template file was not reachable; construct a nicer error message
        } catch (IOException ioe) {

            // An IOException raised while resolving the template path or rendering it is reported
            // as a missing login form; the full message includes the exception text, and the
            // display message leaves it empty.
            String loginFormNormalizedPath = webModule.normalizeNotFoundPath(loginFormRelativePath);
            String messageKey = "LOGIN_FORM_PAGE_NOT_FOUND";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginFormNormalizedPath, ioe.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginFormNormalizedPath, "");

            throw new NotFoundReplyException(message, displayMessage, messageKey, loginFormNormalizedPath);

            // the external template was found, but some other error occured; construct a different error message
        } catch (Exception e) {

            // Every other failure, including missing request parameters, is reported under a
            // separate key but still as a NotFoundReplyException.
            String loginFormNormalizedPath = webModule.normalizeNotFoundPath(loginFormRelativePath);
            String messageKey = "LOGIN_FORM_PAGE_CONSTRUCTION_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginFormNormalizedPath, e.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginFormNormalizedPath, "");

            throw new NotFoundReplyException(message, displayMessage, messageKey, loginFormNormalizedPath);
        }
    }
}
