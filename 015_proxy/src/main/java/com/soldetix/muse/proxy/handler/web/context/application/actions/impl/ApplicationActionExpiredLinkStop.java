/*
 * Builds the page shown when a link has expired. The constructor captures a continuation URL, the
 * request's POST parameters and whether the request carried a body. run then renders the
 * ExpiredLinkStop.html template with those values and returns it with the module's expired-link
 * status. Freemarker setup waits until run, because the overridden initFreemarker reads fields
 * that the constructor only assigns after the base constructor returns. Every failure in run
 * leaves as a NotFoundReplyException under a redirect-form key.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ApplicationActionExpiredLinkStop extends ApplicationAction {

    /**
     * Continuation URL given to the template; once the constructor succeeds it always contains "?"
     * and ends with the expiredLinkContinue flag.
     */
    protected String actionURL = null;
    protected Map<String,List<String>> formParameters = null;
    /**
     * True when the handled request carried a body; passed to the template as usePost.
     */
    protected boolean usePost = false;
    //messages
    protected String messageKey = "";
    protected String message = "";

    /**
     * Throws if actionURL is null or has no query string, so the flag can always be appended with
     * "&"; for example "/app?id=7" becomes "/app?id=7&expiredLinkContinue=true".
     */
    public ApplicationActionExpiredLinkStop(WebModuleApplication webModule,
            String authenticationGroupIdentifier, String actionURL) throws Exception{
        // The two-argument base constructor skips Freemarker setup. This matters because the
        // overriding initFreemarker would otherwise run before this class's fields are assigned.
        super(webModule, authenticationGroupIdentifier);
        this.webModule = webModule;
        this.authenticationGroupIdentifier = authenticationGroupIdentifier;
        if (actionURL != null && actionURL.contains("?")) {
            actionURL += "&expiredLinkContinue=true";
        }
        else {
            throw new Exception("Invalid actionURL parameter: " + actionURL);
        }
        this.actionURL = actionURL;

        Request handledRequest = webModule.getHandledRequest();
        this.formParameters = handledRequest.getPOSTParameters(true);

        if (handledRequest.getData() != null) {
            usePost = true;
        }

        messageKey = "EXPIRED_LINK_STOP";
        // Resolved with the module locale at construction time, so the template receives ready
        // text as well as the key.
        message = ResourceBundleUtil.getLocalizedMessage(webModule.getLocale(), messageKey);
    }

    @Override
    protected void initFreemarker(){
        // The base model is built first, then the five values captured by the constructor are
        // added under their own names for the template.
        super.initFreemarker();
        parameters.put("actionURL", actionURL);
        parameters.put("formParameters", formParameters);
        parameters.put("usePost", usePost);
        parameters.put("messageKey", messageKey);
        parameters.put("message", message);
    }

    @Override
    public void run() throws Exception {
        String expiryStopRelativePath = "ExpiredLinkStop.html";

        String resolvedHome = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www");

        try {
            File f = new File(resolvedHome, expiryStopRelativePath);

            // The existence check runs before any Freemarker work, so a missing template gets the
            // not-found key with its own fallback detail.
            if (!f.exists()) {
                String redirFormNormalizedPath = webModule.normalizeNotFoundPath(expiryStopRelativePath);
                // These locals shadow the fields of the same name; the fields handed to the
                // template are left unchanged.
                String messageKey = "REDIRECT_FORM_PAGE_NOT_FOUND";
                String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "Template not found for Expiry Stop.");
                String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "");
                throw new NotFoundReplyException(message, displayMessage, messageKey, redirFormNormalizedPath);
            }

            String relativeToAppPath = "/" + expiryStopRelativePath;
            String formPath = relativeToAppPath;
            // formPath only feeds the Content-Type lookup in constructReply, so both branches
            // yield an .html extension; the template itself is loaded by name, not by this path.
            if(webModule.getParentWebContext().isUseCanonicalPath()) {
                formPath = f.getCanonicalPath();
            } else {
                formPath = f.toPath().toAbsolutePath().normalize().toString();
            }

            initFreemarker();
            byte[] pageContent = applyFreemarker(relativeToAppPath, "");
            // The empty explanation gives a status line of the form "HTTP/1.0 <status> ", and the
            // content type becomes the html MIME type with "; charset=UTF-8".
            constructReply(webModule.getExpiredLinkStopStatus(), "", pageContent, formPath, "UTF-8");
            return;

        } catch (NotFoundReplyException nfre) {
            // Rethrown as is so the generic catch below does not rewrap it under the
            // construction-exception key.
            throw nfre;
        } catch (IOException ioe) {
            String redirFormNormalizedPath = webModule.normalizeNotFoundPath(expiryStopRelativePath);
            String messageKey = "REDIRECT_FORM_PAGE_NOT_FOUND";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, ioe.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "");
            throw new NotFoundReplyException(message, displayMessage, messageKey, redirFormNormalizedPath);
        } catch (Exception e) {
            String redirFormNormalizedPath = webModule.normalizeNotFoundPath(expiryStopRelativePath);
            String messageKey = "REDIRECT_FORM_PAGE_CONSTRUCTION_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, e.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "");
            throw new NotFoundReplyException(message, displayMessage, messageKey, redirFormNormalizedPath);
        }
    }
}
