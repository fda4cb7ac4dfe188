/*
 * Base for the actions of the root module, each created per request with the module that handles
 * it. initFreemarker copies the handled request, the module's root path and the parent context's
 * details into a data model. applyFreemarker then renders a named template of the parent context
 * with that model, so initFreemarker must run first. The subclass's run fills the reply created in
 * the constructor, and the module reads it back through getReply.
 */
package com.soldetix.muse.proxy.handler.web.context.root.actions;

import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.root.WebModuleRoot;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;

import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * An action of the root web module. It builds its reply, usually from a page of the context
 * resources run through FreeMarker with the "request", "response" and "session" objects.
 */
public abstract class RootAction
{
	/**
	 * The module whose handled request, root path and parent context feed the data model.
	 */
	protected WebModuleRoot webModule = null;
	protected Reply reply = null;
	/**
	 * Null until initFreemarker runs. applyFreemarker renders with whatever map is here.
	 */
	protected Map<String, Object> parameters = null;

	public RootAction(WebModuleRoot webModule)
	{
		this.webModule = webModule;
		// Each action owns a new Reply, which run fills and getReply returns.
		this.reply = new Reply();
	}

	public abstract void run() throws Exception;

	/**
	 * Builds the FreeMarker data model from the handled request.
	 */
	protected void initFreemarker()
	{
		// A fresh map on every call, so calling again discards earlier entries.
		parameters = new HashMap<String, Object>();
		// A plain response object. A subclass can replace it by putting another object under the
		// same key after this call.
		parameters.put("response", new FreemarkerResponse());

		Request handledRequest = webModule.getHandledRequest();
		FreemarkerRequest request = new FreemarkerRequest();
		request.setPOSTParameters(handledRequest.getPOSTParameters(false));
		request.setGETParameters(handledRequest.getGETParameters(false));
		request.setPath(handledRequest.getPath());
		request.setHttpHeaders(handledRequest.getHeadersHash());
		// Redirect parameters are set only when the module has them. Otherwise FreemarkerRequest
		// keeps its own default.
		if (webModule.getRequestParameters() != null)
		{
			request.setRedirectParameters(webModule.getRequestParameters());
		}
		// Removes one trailing slash so templates can append "/page": "/proxy/" becomes "/proxy",
		// "/" becomes "", and "/a//" keeps one slash. A null root path passes through unchanged.
		String requestRootPath = webModule.getRootPath();
		if (requestRootPath != null && requestRootPath.endsWith("/"))
		{
			requestRootPath = requestRootPath.substring(0, requestRootPath.length() - "/".length());
		}
		request.setRootPath(requestRootPath);
		parameters.put("request", request);

		FreemarkerSession session = new FreemarkerSession();
		session.setWebContextName(webModule.getParentWebContext().getName());
		session.setWebContextDescription(webModule.getParentWebContext().getDescription());
		// Passes the parent context's identifier through the setter as it is named.
		session.setWebContextIndentier(webModule.getParentWebContext().getIdentifier());
		parameters.put("session", session);
	}

	/**
	 * Runs the named template of the context resources and returns the page as UTF-8 bytes.
	 */
	protected byte[] applyFreemarker(String name, String filePath) throws Exception
	{
		// The whole page is built in memory before it is encoded as UTF-8, whatever the template's
		// own encoding. Template lookup and processing errors propagate to the caller.
		StringWriter out = new StringWriter();
		Template template = webModule.getParentWebContext().getFMConfiguration().getTemplate(name);
		template.process(parameters, out);
		out.flush();
		return out.toString().getBytes("UTF-8");
	}

	/**
	 * Returns the same Reply instance throughout, filled or not.
	 */
	public Reply getReply()
	{
		return reply;
	}
}
