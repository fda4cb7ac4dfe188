/*
 * Builds the administrator page for LTI 1.3 settings, or serves the raw `lti.properties` file of
 * the `sso3` servlet context instead. `constructPage` must run before `getPage`. It adds the
 * active-tab node and, if the servlet engine is enabled, either copies the properties file into
 * `baos` (raw mode) or adds property and token nodes. In the non-raw case the XML is then rendered
 * through the stylesheet into `pageContent`. `getPage` returns whichever of the two was filled.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.ServletEngineUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;

public class LTI13Auth  extends WebModuleAdministratorPage {
	/**
	 * Stylesheet that renders the XML page; it is not applied in raw mode.
	 */
	private static String        PAGE_STYLESHEET                  = "ProxyAdminLTI13Auth.xsl";
	
	/**
	 * Relative path resolved against the decoded file path of the context's resource base.
	 */
	private static final String LTI_PROPERTIES = "WEB-INF/lti.properties";
	
	// context path for the application
	private static final String CONTEXT_ID = "sso3";
	
	/**
	 * Used only to set the content type for raw output.
	 */
	private Reply reply = null;
		
	// final content that is rendered to client
	private String pageContent = null;
	/**
	 * Holds the raw file bytes; when non-null, `getPage` returns it in place of the rendered page.
	 */
	private ByteArrayOutputStream baos = null;

	/*----------------------------------------------------------------------*/

	public LTI13Auth(WebModuleAdministrator webModuleAdministrator, Request handledRequest,Reply reply) {
		super(webModuleAdministrator, handledRequest);
		this.reply = reply;
	}

	/*----------------------------------------------------------------------*/

	public void constructPage() {
		boolean raw = false;

		Element adminNode = adminPageDocument.getDocumentElement();
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/LTI13Auth"));

		// A missing or non-"true" option skips the whole LTI section, leaving only the active tab.
		if(Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
			try {
				String base = ServletEngineUtil.getResourceBase(CONTEXT_ID);
				List<String> parameterValues = handledRequest.getParameter("raw", true);
				if(parameterValues != null && !parameterValues.isEmpty()){
					// Only the first value counts, case-insensitively: "TRUE" gives true, "yes"
					// gives false.
					raw = Boolean.valueOf(parameterValues.get(0));
				}
				
				if(base != null) {
					// Raw properties are expected
					if (raw) {
						reply.setHeaderField("Content-Type", "text/plain");
						InputStream is = null;
						try {
							// A base of "file:/opt/My%20App/" becomes "/opt/My App/", then
							// WEB-INF/lti.properties is appended.
							File f = new File(URLDecoder.decode(new URL(base).getFile(),"UTF-8"), LTI_PROPERTIES);
							is = new FileInputStream(f);
							
							baos= new ByteArrayOutputStream();
							byte[] buf = new byte[8192];
							int n = -1;
							// Copies in 8 KB chunks until `read` returns -1 at end of file.
							while ((n = is.read(buf)) != -1){
								baos.write(buf, 0, n);
							}
						}
						catch(Exception ex) {
							MuseProxy.log(1, this, "Exception while accessing LTI 1.3 properties file: " + MuseProxyServerUtils.getStackTrace(ex));
							// Returns without rendering, so `pageContent` stays null.
							return;
						}
						finally {
							if (is != null) {
								is.close();
							}
						}
						// Skips the stylesheet so only the raw bytes are served.
						return;
					}
					
					Element properties = adminPageDocument.createElement("APPLICATION_PROPERTIES");
					adminNode.appendChild(properties);
					// The token node is added only when a token exists.
					String rwpToken = ServletEngineUtil.getAuthToken();
					if( rwpToken != null) { 
						adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "RWP_TOKEN", rwpToken));
					}
				}
			}catch(Throwable t) {
				MuseProxy.log(1, this, "Exception while accessing LTI 1.3 lti.properties file: " + MuseProxyServerUtils.getStackTrace(t));
				// The stack trace is both logged and placed in an ERROR child so it appears on the
				// rendered page.
				Element sec = adminPageDocument.createElement("APPLICATION_PROPERTIES");
				sec.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "Exception while accessing LTI 1.3 lti.properties file: " + MuseProxyServerUtils.getStackTrace(t)));
				adminNode.appendChild(sec);
			}
		}
		// Reached on every non-raw path, including after the error above.
		pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}
	
	/*----------------------------------------------------------------------*/

	public byte[] getPage() {
		if (baos != null) {
			return baos.toByteArray();
		}
		
		if (pageContent == null) {
			// Null when `constructPage` has not run or a raw read failed before rendering.
			return null;
		}

		return pageContent.getBytes(Charset.forName("UTF-8"));
	}
	
	public static void main(String[] args) {
			try {
				// Prints the path with "%20" decoded to a space.
				System.out.println(URLDecoder.decode(new URL("file:D:\\Program%20Files\\s.xml").getFile(),"UTF-8"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}
	
}
