/*
 * Renders the login form of the first authentication group configured for the request and returns
 * it with status 403 Forbidden. run first checks that group data is loaded, then honours a failed
 * pre-condition flag set as a request attribute, then requires a login page path for the group.
 * Each of these gates ends in a CleanInterfaceMessageException instead of a page. When the form is
 * shown after a login attempt, an error message is placed in the Freemarker response before the
 * template is applied. Failures while building the page become a NotFoundReplyException under a
 * login-form key.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;

/**
 * Login action.
 */
public class ApplicationActionLogin extends ApplicationAction {

    /**
     * Create a new action of type Login.
     * @param webModule web module
     * @param authenticationGroupIdentifier the authentication group identifier
     */
    public ApplicationActionLogin(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        // This is the two-argument base constructor, so no Freemarker model exists until run calls
        // initFreemarker.
        super(webModule, authenticationGroupIdentifier);
    }

    /**
     * Will run this request. The login page is returned to Browser.
     * @throws Exception when constructing the page.
     */
    @Override
    public void run() throws Exception {

        AuthenticationGroupsData authenticationGroupsData = webModule.getRequestAuthenticationManager().getAuthenticationGroupsData();
        // Null group data and an empty list are treated alike and lead to the group-not-loaded
        // errors at the end.
        if (authenticationGroupsData != null && authenticationGroupsData.getAuthenticationGroupDataList().size() != 0) {
            AuthenticationGroupData authenticationGroupData = (AuthenticationGroupData) authenticationGroupsData.getAuthenticationGroupDataList().get(0);
            // Overwrites the identifier passed to the constructor before initFreemarker runs, so
            // the session group ID seen by the template is that of the first group.
            authenticationGroupIdentifier = authenticationGroupData.getIdentifier();

            // Boolean.valueOf yields false for a missing attribute, so this branch runs only when
            // the attribute reads "true", ignoring case.
            boolean preConFailed = Boolean.valueOf((String) webModule.getHandledRequest().getAttribute("preConFailed"));
            if (preConFailed) {
                String cfgErrorMessage = (String) webModule.getHandledRequest().getAttribute("errorMessage");
                if (cfgErrorMessage != null && !cfgErrorMessage.isEmpty()) {
                    // The text is trimmed, stripped of one trailing period and prefixed with ": "
                    // so it can be appended to the localized text. For example, " Server down. "
                    // becomes ": Server down", and a missing or empty message adds nothing.
                    cfgErrorMessage = cfgErrorMessage.trim();
                    if (cfgErrorMessage.endsWith(".")) {
                        cfgErrorMessage = cfgErrorMessage.substring(0, (cfgErrorMessage.length()-1));
                    }
                    cfgErrorMessage = ": " + cfgErrorMessage;
                } else {
                    cfgErrorMessage = "";
                }
                String messageKey = "AUTHENTICATION_PRE_CON_FAILED";
                String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, cfgErrorMessage);
                // 412 replaces the exception's default status of 500.
                throw new CleanInterfaceMessageException(message, messageKey, 412);
            }

            String loginFormRelativePath = authenticationGroupData.getLoginRelativePath();
            // A null or blank login path means no form can be rendered; the else branch below
            // handles that case.
            if (loginFormRelativePath != null && !loginFormRelativePath.trim().isEmpty()) {

                String resolvedLoginHome = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www/login");
                String loginFormPath = null;

                try {
                    // The template is looked up by this name in the context's Freemarker
                    // configuration. loginFormPath, built from the file under www/login, only
                    // decides the reply's Content-Type.
                    String relativeToAppPath = "login/" + loginFormRelativePath;
                    loginFormPath = relativeToAppPath;
                    File lf = new File(resolvedLoginHome, loginFormRelativePath);
                    if (webModule.getParentWebContext().isUseCanonicalPath()) {
                        loginFormPath = lf.getCanonicalPath();
                    } else {
                        loginFormPath = lf.toPath().toAbsolutePath().normalize().toString();
                    }

                    // Must come before the error handling below, because the response object it
                    // fills is created here.
                    initFreemarker();
                    // By operator precedence this is (doLogin request parameter equals "true") or
                    // (doLogin attribute reads true); either one marks the page as shown after a
                    // login attempt.
                    if (webModule.getRequestParameters().getParameterFirstValue("doLogin") != null &&
                        "true".equals( webModule.getRequestParameters().getParameterFirstValue("doLogin")) ||
                        Boolean.valueOf((String) webModule.getHandledRequest().getAttribute("doLogin"))) {
                        String errorMessage = (String) webModule.getHandledRequest().getAttribute("errorMessage");
                        String errorMessageKey = (String) webModule.getHandledRequest().getAttribute("errorMessageKey");

                        // When the request has no error text, the generic failure key is used,
                        // with a fixed English sentence when no localization exists. A key taken
                        // from the attribute is kept only when a text is also present.
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessageKey = "AUTHENTICATION_FAILED";
                            errorMessage = ResourceBundleUtil.getLocalizedMessage(webModule, errorMessageKey);
                            if (errorMessage == null) {
                                errorMessage = "Authentication failed: Wrong access details.";
                            }
                        }
                        // Normalized to end with a period, so "Wrong password" becomes "Wrong
                        // password.".
                        errorMessage = errorMessage.trim();
                        if (!errorMessage.endsWith(".")) {
                            errorMessage += ".";
                        }
                        response.setErrorMessage(errorMessage);
                        response.setErrorMessageKey(errorMessageKey);
                    }

                    byte[] pageContent = applyFreemarker(relativeToAppPath, "");
                    // The form is always served as 403 Forbidden, with charset UTF-8 appended to
                    // the MIME type for the form's extension.
                    constructReply(403, "Forbidden", pageContent, loginFormPath, "UTF-8");
                    return;
                } catch (IOException ioe) {
                    String loginPageNormalizedPath = webModule.normalizeNotFoundPath(loginFormRelativePath);
                    String messageKey = "LOGIN_FORM_PAGE_NOT_FOUND";
                    String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginPageNormalizedPath, ioe.getMessage());
                    String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginPageNormalizedPath, "");
                    throw new NotFoundReplyException(message, displayMessage, messageKey, loginPageNormalizedPath);
                } catch(Exception e) {
                    String loginPageNormalizedPath = webModule.normalizeNotFoundPath(loginFormRelativePath);
                    String messageKey = "LOGIN_FORM_PAGE_CONSTRUCTION_EXCEPTION";
                    String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginPageNormalizedPath, e.getMessage());
                    String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, loginPageNormalizedPath, "");
                    throw new NotFoundReplyException(message, displayMessage, messageKey, loginPageNormalizedPath);
                }
            } else {
                // Sent with the exception's default status of 500.
                String messageKey = "LOCAL_LOGIN_FORM_NOT_CONFIGURED";
                String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey);
                throw new CleanInterfaceMessageException(message, messageKey);
            }
        }
        else {
            String message = null;
            String messageKey = null;
            // No group was taken from the list, so the constructor's identifier is still in place
            // and decides whether the message names a specific group or the default one.
            if (authenticationGroupIdentifier != null) {
                messageKey = "AUTHENTICATION_GROUP_NOT_LOADED";
                message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, authenticationGroupIdentifier);
            } else {
                messageKey = "DEFAULT_AUTHENTICATION_GROUP_NOT_LOADED";
                message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey);
            }
            throw new CleanInterfaceMessageException(message, messageKey);
        }
    }

}
