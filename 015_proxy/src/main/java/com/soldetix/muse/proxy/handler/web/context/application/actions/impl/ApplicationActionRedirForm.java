/*
 * Renders an HTML form that posts a given set of parameters to actionURL. run looks for a template
 * page: either a caller-chosen one resolved through the web module, or the default RedirForm.html
 * under the web context's www folder. If a template is found, it is rendered with Freemarker with
 * actionURL and formParameters in the model; otherwise an equivalent self-submitting page is built
 * in code. Both ways end in a 200 reply, and failures inside the try become
 * NotFoundReplyException.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationActionRedirForm extends ApplicationAction {

	protected String actionURL = null;

	protected Map<String, List<String>> formParameters = null;
	
	protected String pageName = "RedirForm.html";
	
	/**
	 * True only when the caller supplied a non-blank page name; it switches run from the
	 * default-file lookup to the web module's resource lookup.
	 */
	boolean checkValidity = false;
	
	/**
	 * When false, the model holds only actionURL and formParameters; when true, they are added on
	 * top of what the inherited initFreemarker sets up.
	 */
	protected boolean allFreemarker = false;
	
		
	public ApplicationActionRedirForm(WebModuleApplication webModule, String authenticationGroupIdentifier, String actionURL, Map<String, List<String>> formParameters) {
		super(webModule, authenticationGroupIdentifier);

		this.webModule = webModule;
		this.authenticationGroupIdentifier = authenticationGroupIdentifier;
		this.actionURL = actionURL;
		this.formParameters = formParameters;
		
	}
	
	/**
	 * A null or blank pageName keeps the default RedirForm.html and leaves checkValidity false.
	 */
	public ApplicationActionRedirForm(WebModuleApplication webModule, String authenticationGroupIdentifier, String actionURL, Map<String, List<String>> formParameters, String pageName, boolean allFreemarker) {
		this(webModule, authenticationGroupIdentifier, actionURL, formParameters);
		
		if(pageName != null && !pageName.trim().isEmpty()) {
			this.pageName = pageName;
			checkValidity = true;
		}
				
		this.allFreemarker = allFreemarker;
	}
	
	protected void initFreemarker() {
		if(allFreemarker){
			super.initFreemarker();
		}else {
			// Replaces the model map, so nothing put into parameters earlier survives on this
			// path.
			parameters=new HashMap<>();
		}
		// These puts run in both branches and overwrite any entries of the same names from the
		// inherited setup.
		parameters.put("actionURL", actionURL);
		parameters.put("formParameters", formParameters);
	}

	public void run() throws Exception {		

		byte [] pageContent = null;
		String redirFormRelativePath = pageName;

		// Resolved outside the try, so a failure here propagates as thrown instead of being
		// wrapped in NotFoundReplyException.
		String resolvedHome = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www");

		try {
			boolean ok = false;
			File f = null;
			// A custom page is accepted whenever getResourceFile returns a file at all, while the
			// default page must exist on disk under the resolved www folder.
			if(checkValidity) {
				f = webModule.getResourceFile(redirFormRelativePath);
				ok = (f != null);
			}
			else {
				f = new File(resolvedHome, redirFormRelativePath);
				ok = f.exists();				
			}
			
			
			
			if (ok) {
				// The template is loaded by the page name with a leading slash, so
				// "RedirForm.html" becomes "/RedirForm.html", while the reply is given the file's
				// canonical or absolute normalized path.
				String relativeToAppPath = "/" + redirFormRelativePath;
				String redirFormPath = relativeToAppPath;
				
				if (webModule.getParentWebContext().isUseCanonicalPath()) {
					redirFormPath = f.getCanonicalPath();
                } else {
                	redirFormPath = f.toPath().toAbsolutePath().normalize().toString();
                }
				initFreemarker();
				pageContent = applyFreemarker(relativeToAppPath, "");
				
				constructReply(200, "Ok", pageContent, redirFormPath, "UTF-8");
			}
			else {

				// Without a template only the map can supply the fields, and this plain Exception
				// lands in the construction handler below.
				if(formParameters == null) throw new Exception("Parameters cannot be missing");
				
				// construct the page
				StringBuilder htmlRedir = new StringBuilder();
				htmlRedir.append("<!DOCTYPE html>\r\n");
				htmlRedir.append("<html>\r\n");
				htmlRedir.append("    <head>\r\n");
				htmlRedir.append("        <meta charset=\"utf-8\" />\r\n");
				htmlRedir.append("            </head>\r\n");
				// The form submits itself on load; the noscript blocks show a note and a Continue
				// button when JavaScript is off.
				htmlRedir.append("    <body onload=\"document.forms[0].submit()\">\r\n");
				htmlRedir.append("        <noscript>\r\n");
				htmlRedir.append("            <p>\r\n");
				htmlRedir.append("                <strong>Note:</strong> Since your browser does not support JavaScript,\r\n");
				htmlRedir.append("                you must press the Continue button once to proceed.\r\n");
				htmlRedir.append("            </p>\r\n");
				htmlRedir.append("        </noscript>\r\n");
				htmlRedir.append("        \r\n");
				htmlRedir.append("        <form action=\"").append(actionURL == null ? null : MuseProxyServerUtils.escapeHTML(actionURL)).append("\" method=\"post\">\r\n");
				htmlRedir.append("            <div>");
				
				Set<Map.Entry<String,List<String>>> entries = formParameters.entrySet();
				// Each value becomes its own hidden input, so {"a": ["1","2"]} yields two inputs
				// named a, after escapeHTML has been applied to the name and value; an empty map
				// gives a form with no inputs.
				for(Map.Entry<String,List<String>> entry : entries) {
					List<String> values = entry.getValue();
					for(String value: values) {
						htmlRedir.append("<input type=\"hidden\" name=\"").append (MuseProxyServerUtils.escapeHTML(entry.getKey())).append("\" value=\"").append(MuseProxyServerUtils.escapeHTML(value)).append("\"/>\r\n");
					}
				}
				
				htmlRedir.append("            </div>\r\n");
				htmlRedir.append("            <noscript>\r\n");
				htmlRedir.append("                <div>\r\n");
				htmlRedir.append("                    <input type=\"submit\" value=\"Continue\"/>\r\n");
				htmlRedir.append("                </div>\r\n");
				htmlRedir.append("            </noscript>\r\n");
				htmlRedir.append("        </form>\r\n");
				htmlRedir.append("            </body>\r\n");
				htmlRedir.append("</html>");
				
				// The bytes are UTF-8 to match the charset passed to constructReply, and the reply
				// is labelled with the bare page name because no file backs this page.
				pageContent = htmlRedir.toString().getBytes("UTF-8");
				
				// write ok page
				constructReply(200, "Ok", pageContent, redirFormRelativePath, "UTF-8");
			}
		} catch (IOException ioe){
			
			// IOException, including one from getCanonicalPath or template loading, is reported as
			// a missing page; the display message leaves out the exception text that the logged
			// message keeps.
			String redirFormNormalizedPath  = webModule.normalizeNotFoundPath(redirFormRelativePath);
			
			String messageKey = "REDIRECT_FORM_PAGE_NOT_FOUND";
			String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, ioe.getMessage());
			String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "");
			throw new NotFoundReplyException(message, displayMessage, messageKey, redirFormNormalizedPath);
		} catch (Exception e){
			
			String redirFormNormalizedPath = webModule.normalizeNotFoundPath(redirFormRelativePath);
			
			String messageKey = "REDIRECT_FORM_PAGE_CONSTRUCTION_EXCEPTION";
			String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, e.getMessage());
			String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, redirFormNormalizedPath, "");
			throw new NotFoundReplyException(message, displayMessage, messageKey, redirFormNormalizedPath);
		}

		return ;

	}
}
