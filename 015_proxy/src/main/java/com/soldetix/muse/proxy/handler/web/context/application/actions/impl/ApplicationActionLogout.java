/*
 * Answers a logout request either with a rendered logout page or, when no usable page is
 * configured, with a 302 redirect back to the application root carrying the group id. run resolves
 * the group id first, then checks the configured path and the resource file it maps to, and only
 * then renders the template with the inherited Freemarker helpers and writes a 200 reply. A
 * missing or unusable configuration is only logged. A failure while resolving the file path or
 * rendering becomes a NotFoundReplyException with a localized message.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class ApplicationActionLogout extends ApplicationAction {

    private static final String FREEMARKER_PAGE_NAME = "Logout Page";

    public ApplicationActionLogout(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        super(webModule, authenticationGroupIdentifier);
    }

    /**
     * The group id is resolved before anything else because both redirect branches need it, and
     * those branches return early so the template is never touched.
     */
    public void run() throws Exception {

        // will attempt to construct the "Logout Page"
        
        String groupId = (String)webModule.getRequestParameters().getParameterFirstValue("groupID");
        // The request parameter wins; the group the action was created for is only the fallback.
        if(groupId == null) groupId = authenticationGroupIdentifier;
        // the group id ends up in a header and in HTML markup
        if(groupId != null) groupId = URLEncoder.encode(groupId, "UTF-8");
        
        // Check if Logout Page path is defined
        if(webModule.getLogoutPageRelativePath() == null || webModule.getLogoutPageRelativePath().trim().length() == 0) {
            // A path that trims to empty, such as "  ", counts as undefined and leads to the
            // redirect rather than an error reply.
            constructRedirectReply(webModule.getRootPath()+"?groupID="+groupId);
            MuseProxy.log(2, this, "[connection.id="+webModule.getParentHandlerId()+"]"+"[application.id="+ webModule.getParentWebContext().getIdentifier() +"] The ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH logout page is not defined in the configuration file.");
            return ;
        }

        // Load the Logout Page
        byte [] pageContent = null;
        String relativeFile = null;
        File resourceFile = null;
        String logoutPagePath;


        relativeFile = this.webModule.getLogoutPageRelativePath();

        // No usable Logout Page exists
        resourceFile = webModule.getResourceFile(relativeFile);
        // A directory is rejected as well as a missing file, and this case is logged at level 1,
        // above the level 2 used for an undefined path.
        if(resourceFile == null || resourceFile.isDirectory()) {
        	
            constructRedirectReply(webModule.getRootPath()+"?groupID="+groupId);
            
            MuseProxy.log(1, this, "[connection.id="+webModule.getParentHandlerId()+"]"+"[application.id="+ webModule.getParentWebContext().getIdentifier() +"] The ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH field value is not valid.");
            return;
        }
        
        try {
            // The reply is given the file's full path, canonical or absolute and normalized
            // depending on the web context setting, while the template itself is still loaded by
            // the configured relative path.
            logoutPagePath = relativeFile;
            if (webModule.getParentWebContext().isUseCanonicalPath()) {
            	// getCanonicalPath can throw IOException, which lands in the not-found handler
            	// below.
            	logoutPagePath = resourceFile.getCanonicalPath();
            } else {
            	logoutPagePath = resourceFile.toPath().toAbsolutePath().normalize().toString();
            }    
            
            initFreemarker();
            pageContent = applyFreemarker(relativeFile, "");

            constructReply(200, "Ok", pageContent, logoutPagePath, "UTF-8");
        } catch (IOException ioe){
        	
        	// Both handlers report the normalized configured path; the logged message carries the
        	// exception text while the display message gets an empty string in its place, and
        	// other failures such as template errors use the construction key instead.
        	String logoutPageNormalizedPath = webModule.normalizeNotFoundPath(this.webModule.getLogoutPageRelativePath());
        	            
            String messageKey = "LOGOUT_PAGE_NOT_FOUND";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, logoutPageNormalizedPath, ioe.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, logoutPageNormalizedPath, "");
            
            throw new NotFoundReplyException(message, displayMessage, messageKey, logoutPageNormalizedPath);
        } catch (Exception e){
        	String logoutPageNormalizedPath = webModule.normalizeNotFoundPath(this.webModule.getLogoutPageRelativePath());
           
            String messageKey = "LOGOUT_PAGE_CONSTRUCTION_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, logoutPageNormalizedPath, e.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, logoutPageNormalizedPath, "");
            throw new NotFoundReplyException(message, displayMessage, messageKey, logoutPageNormalizedPath);
        }
                
        return ;
    }

    /**
     * Puts the target in both the Location header and a short HTML link, and adds three headers
     * that keep the redirect from being cached. The groupID part was URL encoded earlier, so "a
     * b&c" arrives as "a+b%26c".
     */
    private void constructRedirectReply(String location) {
        reply.setStatusLine("HTTP/1.0 302 Object moved");
        reply.addHeaderField("Location", location);

        String content = "<html><head><title>Object moved</title></head><body>\r\n"+
                         "<h2>Object moved to <a href='" + location + "'>here</a>.</h2>\r\n"+
                         "</body></html>";
        // getBytes without a charset uses the platform default encoding.
        reply.setContent(new ByteArrayInputStream(content.getBytes()));

        reply.setHeaderField("Pragma", "no-cache");
        reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
        reply.setHeaderField("Expires", "0");
    }
}
