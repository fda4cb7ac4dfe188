package com.soldetix.muse.proxy.handler.web.context.application.actions;

import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerSession;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for application actions.
 */
public abstract class ApplicationAction {

    /* WebModuleApplication where the action is executed. */
    protected WebModuleApplication webModule           = null;

    /* Reply to be returned to Browser client. */
    protected Reply                reply               = null;

    /* Parameters sent to Freemarker engine. */
    protected Map<String, Object>  parameters          = null;

    /* Freemarker variable - current request. */
    protected ApplicationFreemarkerRequest request = null;

    /* Freemarker variable - current response. */
    protected ApplicationFreemarkerResponse response  = null;

    /* Freemarker variable - current session. */
    protected ApplicationFreemarkerSession session = null;

    /* The authentication group identifier. */
    protected String authenticationGroupIdentifier = null;

    /* HTTP date header constants */
    public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * Locale.US keeps the day and month abbreviations in English whatever the server locale is, as
     * the HTTP date format expects; the zone is always GMT.
     */
    public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;
    public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

    /**
     * Will create a new application action.
     * @param webModule the web module where the action is created.
     * @param authenticationGroupIdentifier the resolved authentication group identifier.
     */
    public ApplicationAction(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        // Freemarker is not initialised here, so subclasses must call initFreemarker() before
        // applyFreemarker(), or parameters is still null.
        this(webModule,authenticationGroupIdentifier,false);
    }

    /**
     * Will create a new application action.
     * @param webModule the web module where the action is created.
     * @param authenticationGroupIdentifier the resolved authentication group identifier.
     * @param initFM true if freemarker is needed for page generation.
     */
    public ApplicationAction(WebModuleApplication webModule,String authenticationGroupIdentifier, boolean initFM) {
        this.webModule = webModule;
        this.authenticationGroupIdentifier = authenticationGroupIdentifier;
        // This runs from the constructor. A subclass override of initFreemarker would therefore
        // run before the subclass fields are assigned and would see only their defaults.
        if(initFM){
            initFreemarker();
        }
        this.reply = new Reply();
    }

    /**
     * Application action logic. The result of this method must be the creation of the application reply.
     * The action results should be accessible through getReply method.
     * @throws Exception
     */
    public abstract void run() throws Exception;

    /**
     * Initialize Freemarker parameters.
     */
    protected void initFreemarker() {
        // Each call replaces parameters, request, response and session, so entries put earlier are
        // discarded. Overrides add their own entries after calling super.
        parameters = new HashMap<String, Object>();
        response = new ApplicationFreemarkerResponse();
        parameters.put("response", response);
        request = new ApplicationFreemarkerRequest();
        parameters.put("request", request);

        Request handledRequest = webModule.getHandledRequest();
        Map<String, List<String>> postParameters = handledRequest.getPOSTParameters(false);
        Map<String, List<String>> getParameters = handledRequest.getGETParameters(false);

        request.setPOSTParameters(postParameters);
        request.setGETParameters(getParameters);
        request.setPath(handledRequest.getPath());
        request.setHttpHeaders(handledRequest.getHeadersHash());

        // Redirect parameters are kept for any action except logout, and forceAuthentication is
        // dropped from them. A non-String action value fails the cast with ClassCastException.
        Object action = webModule.getRequestParameters().getParameterFirstValue("action");
        if (action != null && !((String) action).equals("logout")){
            request.setRedirectParameters(webModule.getRequestParameters());
            request.getRedirectParameters().remove("forceAuthentication");
        }

        String requestRootPath = webModule.getRootPath();
        // Only one trailing slash is stripped: "/app/" becomes "/app", "/" becomes "" and "/app//"
        // becomes "/app/".
        if (requestRootPath != null && requestRootPath.endsWith("/")) {
            requestRootPath = requestRootPath.substring(0, requestRootPath.length() - "/".length());
        }
        request.setRootPath(requestRootPath);

        session = new ApplicationFreemarkerSession();
        session.setAuthenticationTimeout(webModule.getParentWebContext().getAuthenticationTimeout());
        session.setGroupID(authenticationGroupIdentifier);
        session.setAuthenticationTimeoutAlertWindowDuration(webModule.getAuthenticationTimeoutAlertWindowDuration());
        session.setAuthenticationTimeoutAlertWindowType(webModule.getAuthenticationTimeoutAlertWindowType());

        parameters.put("session", session);
        session.setSessionProperties(webModule.getSessionProperties());

        //get webContextName from the choosen context and pass it to the session
        session.setWebContextName(webModule.getParentWebContext().getName());
        session.setWebContextDescription(webModule.getParentWebContext().getDescription());
        String webContextIdentifier = webModule.getParentWebContext().getIdentifier();
        session.setWebContextIndentier(webContextIdentifier);
        // The logged user is looked up only for a non-empty context identifier on a request not
        // marked recursive. A missing attribute parses as false, so the lookup still happens. Any
        // exception leaves logUserID unset instead of failing the page.
        if (webContextIdentifier != null && !webContextIdentifier.isEmpty()) {
            try {
                if (!Boolean.parseBoolean((String) handledRequest.getAttribute("recursive"))) {
                    String logUserID = handledRequest.getSession().getUserIDFromCtx(webContextIdentifier);
                    if (logUserID != null) {
                        session.setLogUserID(logUserID);
                    }
                }
            }
            catch (Exception e) {
                // will not update the logged user
            }
        }
    }

    /**
     * Will create apply freemarker generation for a page.
     * @param name template name
     * @param filePath template file path
     * @return The generated content to be sent to Browser client in UTF-8 encoding.
     * @throws Exception in case of problems.
     */
    protected byte[] applyFreemarker(String name, String filePath) throws Exception {
        // The template is resolved by name through the parent context's configuration. The output
        // is always encoded as UTF-8, so callers should declare "UTF-8" as the charset.
        StringWriter out = new StringWriter();
        Configuration fmConfig = webModule.getParentWebContext().getFMConfiguration();

        Template template = fmConfig.getTemplate(name);
        template.process(parameters, out); // Merge the data-model and the template

        out.flush();
        return out.toString().getBytes("UTF-8");
    }

    /**
     * Will construct the reply to be returned to Browser client.
     * @param responseCode reply code.
     * @param responseCodeExplanation explanation for reply code.
     * @param pageContent the page content.
     * @param templateFilePath the template file path.
     * @param encoding the encoding used for the output stream returning to Browser.
     * Default value is null - no encoding specified, ignored.
     * Typical values for encoding are: "UTF-8" or "ISO-8859-1"
     */
    protected void constructReply(int responseCode, String responseCodeExplanation,
            byte[] pageContent, String templateFilePath, String encoding) {
        // The status line is always HTTP/1.0. An empty explanation leaves a trailing space, e.g.
        // "HTTP/1.0 403 ".
        reply.setStatusLine("HTTP/1.0 " + responseCode + " " + responseCodeExplanation);

        // The module's default headers are added first; the headers below are set after them.
        webModule.addDefaultHeadersToReply(reply);

        reply.setHeaderField("Content-Length", pageContent.length);
        reply.setContent(new ByteArrayInputStream(pageContent));

        // The extension comes after the last dot of templateFilePath, e.g. "/x/login.html" gives
        // "html". With no dot the "bin" type is used and no charset is added even if encoding is
        // given. A dot only in a directory name, as in "/a.b/page", yields "b/page".
        int extensionStart = templateFilePath.lastIndexOf(".");
        if (extensionStart == -1) {
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
        }
        else {
            String extension = templateFilePath.substring(extensionStart + ".".length());
            String contentTypeValue = webModule.getMIMETypeForExtension(extension);
            if (encoding != null) {
                contentTypeValue += "; charset=" + encoding;
            }
            reply.setHeaderField("Content-Type", contentTypeValue);
        }

        // These three headers keep generated pages from being cached.
        reply.setHeaderField("Pragma", "no-cache");
        reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
        reply.setHeaderField("Expires", "0");
    }

    /**
     * Will return the reply constructed by the action run method.
     * @return the reply as created by the application action.
     */
    public Reply getReply() {
        return reply;
    }

}
