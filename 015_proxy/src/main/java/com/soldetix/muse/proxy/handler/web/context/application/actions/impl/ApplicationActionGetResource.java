package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Public resource request action.
 */
public class ApplicationActionGetResource extends ApplicationAction {

    private File resourceFile = null;
    private String resourceRelativePath = null;

    /**
     * Create a new action of type resource request.
     * @param webModule web module
     * @param resourceRelativePath relative path to the resource
     * @param resourceFile the resource file
     * @param authenticationGroupIdentifier the authentication group identifier.
     */
    public ApplicationActionGetResource(WebModuleApplication webModule, String resourceRelativePath, File resourceFile, String authenticationGroupIdentifier) {
        super(webModule, authenticationGroupIdentifier);
        this.resourceRelativePath = resourceRelativePath;
        this.resourceFile = resourceFile;
    }

    /**
     * Will run this request. The requested resource is returned to Browser.
     */
    @Override
    public void run() throws Exception  {

        // A null file and a nonexistent file both end in FileNotFoundException before any template
        // work.
        if (resourceFile == null) {
            throw new FileNotFoundException("The requested \"null\" file cannot be found.");
        }
        if (!resourceFile.exists()) {
            throw new FileNotFoundException("The requested \""
                    + resourceFile.toPath().toAbsolutePath().normalize() + "\" file cannot be found."
                    );
        }

        // Every resource is processed as a FreeMarker template under its relative path and
        // returned as UTF-8 text, which matches the charset declared below.
        initFreemarker();
        byte[] pageContent = applyFreemarker(resourceRelativePath, "");
        //construct reply
        reply.setStatusLine("HTTP/1.0 200 Ok");
        webModule.addDefaultHeadersToReply(reply);
        reply.setHeaderField("Content-Length", pageContent.length);
        reply.setContent(new ByteArrayInputStream(pageContent));
        String resourcePath = resourceFile.getAbsolutePath();
        // The extension comes from the last dot of the absolute path; with no dot the "bin" type
        // is used without a charset.
        int extensionStart = resourcePath.lastIndexOf(".");
        if (extensionStart == -1) {
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
        }
        else {
            String extension = resourcePath.substring(extensionStart + ".".length());
            //all resources will have UTF-8 as encoding.
            reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension(extension) + "; charset=UTF-8");
        }
    }

}
