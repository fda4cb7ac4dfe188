/*
 * Replays a saved form post: the _rwpReturnState request parameter names a state in the tiny URL
 * manager, whose stored URL and POST data are turned into a self-submitting form. The stored data
 * is parsed back into name and value lists through a temporary Request, each value becomes a
 * hidden input, and a fixed _lrwp_extVisited marker is appended. After the reply is built the
 * state is expired. A missing parameter or an unknown state ends in CleanInterfaceMessageException
 * instead of a page.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationActionReturn extends ApplicationAction {

    public ApplicationActionReturn(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        super(webModule, authenticationGroupIdentifier);
    }

    public void run() throws Exception {

    	RequestParameters rp = webModule.getRequestParameters();
    	
    	String rwpReturnState = (String)rp.getParameterFirstValue("_rwpReturnState");
    	
    	// The two failures use distinct keys: RETURN_ERROR when the parameter is absent,
    	// IMPROPER_STATE when it names no state the manager returns.
    	if(rwpReturnState != null) {
    		TinyURLContext tuc = MuseProxy.getTinyURLManager().getURLContext(rwpReturnState);
    		if(tuc != null) {
    			String location = tuc.getURL();
    			String data = tuc.getPostData();
    			
    			
    			// construct the return form page
    			StringBuilder sb = new StringBuilder();    			
    			sb.append("<!DOCTYPE html>\r\n");
    			sb.append("<html>\r\n");
    			sb.append("    <head>\r\n");
    			sb.append("        <meta charset=\"utf-8\" />\r\n");
    			sb.append("            </head>\r\n");
    			sb.append("    <body onload=\"document.forms[0].submit()\">\r\n");
    			sb.append("        <noscript>\r\n");
    			sb.append("            <p>\r\n");
    			sb.append("                <strong>Note:</strong> Since your browser does not support JavaScript,\r\n");
    			sb.append("                you must press the Continue button once to proceed.\r\n");
    			sb.append("            </p>\r\n");
    			sb.append("        </noscript>\r\n");
    			sb.append("        \r\n");
    			sb.append("        <form action=\"").append(location == null ? null : MuseProxyServerUtils.escapeHTML(location)).append("\" method=\"post\">\r\n");
    			sb.append("            <div>");
    			// Null or empty POST data skips parsing, leaving a form whose only field is the
    			// _lrwp_extVisited marker.
    			if (data != null && data.length() > 0)
                {
                    // This Request is built with a null argument only to reuse its POST body
                    // parsing, and it is not passed on anywhere.
                    Request tmp = new Request(null);
                    tmp.setData(data);

                    Map<String, List<String>> pp = tmp.getPOSTParameters(true);

                    Set<Map.Entry<String, List<String>>> set = pp.entrySet();

                    for(Map.Entry<String, List<String>> entry : set)
                    {
                        String name = entry.getKey();
                        List<String> values = entry.getValue();

                        // A name mapped to several values produces one hidden input per value,
                        // repeating the name, with escapeHTML applied to both name and value
                        // first.
                        for (final String value : values)
                        {
                            sb.append("<input type=\"hidden\" name=\"")
                                    .append(MuseProxyServerUtils.escapeHTML(name))
                                    .append("\" value=\"")
                                    .append(MuseProxyServerUtils.escapeHTML(value))
                                    .append("\"/>\r\n");
                        }
                    }
                }
    			
    			// add custom parameters
    			sb.append("<input type=\"hidden\" name=\"_lrwp_extVisited\" value=\"true\"/>\r\n");
    			
    			sb.append("            </div>\r\n");
    			sb.append("            <noscript>\r\n");
    			sb.append("                <div>\r\n");
    			sb.append("                    <input type=\"submit\" value=\"Continue\"/>\r\n");
    			sb.append("                </div>\r\n");
    			sb.append("            </noscript>\r\n");
    			sb.append("        </form>\r\n");
    			sb.append("            </body>\r\n");
    			sb.append("</html>");


                // expire is reached only if constructReply returns normally, so an exception while
                // building the reply leaves the state unexpired.
                final byte[] pageContent = sb.toString().getBytes("UTF-8");
    			
				// A fixed page name stands in for the path because the page is built in memory
				// rather than read from a file.
				final String loginFormRelativePath = "ReturnForm.html";

				// write ok page
				constructReply(200, "Ok", pageContent, loginFormRelativePath, "UTF-8");

				// expire the state
				tuc.expire();
    		}
    		else {
    			final String messageKey = "IMPROPER_STATE";
	            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey);
	            throw new CleanInterfaceMessageException(message, messageKey);
    		}
    	}
    	else {
    		final String messageKey = "RETURN_ERROR";
            // The name of the missing parameter is passed as the message argument.
            final String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, "_rwpReturnState");
            throw new CleanInterfaceMessageException(message, messageKey);
    	}

    }
}
