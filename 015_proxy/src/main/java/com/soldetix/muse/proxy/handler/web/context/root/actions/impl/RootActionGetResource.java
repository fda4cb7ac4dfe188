/*
 * Serves one file from the root module as an HTTP 200 reply. It checks that the file exists,
 * renders it through Freemarker by its relative path, then sets the default headers, the length of
 * the rendered bytes, optional no-cache headers, the body, and a Content-Type chosen from the file
 * extension. initFreemarker is called before applyFreemarker.
 */
package com.soldetix.muse.proxy.handler.web.context.root.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.context.root.actions.RootAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

public class RootActionGetResource extends RootAction
{
	private File resourceFile = null;
	private String resourceRelativePath = null;

	private boolean disableCache = false;

	public RootActionGetResource(WebModuleRoot webModule, String resourceRelativePath, File resourceFile, boolean disableCache)
	{
		super(webModule);
		this.resourceFile = resourceFile;
		this.resourceRelativePath = resourceRelativePath;

		this.disableCache = disableCache;
	}
	/**
	 * @throws Exception
	 */
	public void run() throws Exception
	{
		// Both a null file and a missing file raise FileNotFoundException before any rendering or
		// reply header is set.
		if (resourceFile == null) throw new FileNotFoundException("The requested \"null\" file cannot be found.");
		if (!resourceFile.exists()) throw new FileNotFoundException("The requested \"" + resourceFile.getCanonicalPath() + "\" file cannot be found.");

		initFreemarker();
		byte[] pageContent = applyFreemarker(resourceRelativePath, "");

		reply.setStatusLine("HTTP/1.0 200 Ok");

		webModule.addDefaultHeadersToReply(reply);
		// Uses the length of the rendered output rather than the file size, because template
		// processing can change the byte count.
		reply.setHeaderField("Content-Length", pageContent.length);

		if (disableCache) {
			reply.setHeaderField("Pragma", "no-cache");
			reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
			reply.setHeaderField("Expires", "0");
		}

		reply.setContent(new ByteArrayInputStream(pageContent));

		//do all we can to set the content type correctly
		String resourcePath = resourceFile.getAbsolutePath();
		int extensionStart = resourcePath.lastIndexOf(".");
		// With no dot, the "bin" MIME type is used and no charset is added; for "/x/page.html" the
		// "html" type gets "; charset=UTF-8".
		if (extensionStart == -1) {
			reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension("bin"));
			return;
		}

		String extension = resourcePath.substring(extensionStart + ".".length());
		reply.setHeaderField("Content-Type", webModule.getMIMETypeForExtension(extension) + "; charset=UTF-8");
	}
} //end class
