/*
 * Web module that serves static files from its context, after an optional redirect of plain HTTP
 * to HTTPS. The constructor installs a loader that also reads ROOT_PATH and ENFORCE_HTTPS from the
 * module's XML parameters. process either sends the HTTPS redirect or decodes the request path and
 * builds a file reply, handing each reply to the parent handler and marking it for sending.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

import javax.management.MBeanServer;

public class WebModulePublic extends WebModule implements WebModulePublicMBean
{
  private String	mBeanRegistrationName = null;  
	
  //--ProxyErrorNoResources.xsl
  public static final String DEFAULT_ERROR_NO_RESOURCES_STYLESHEET_NAME = "ProxyErrorNoResources.xsl";

	public WebModulePublic(WebContext parentContext)
	{
		super(parentContext);
		setWebModuleLoaderXml(new WebModulePublicLoaderXml(this));
	}

  protected void process() throws Exception
  {
    // The redirect applies only to http requests when ENFORCE_HTTPS is set and the request carries
    // no APPLICATION_ROOT_PARAMETER attribute; any Throwable thrown here is swallowed and the
    // request is served normally.
    try
    {
      //-- force https only for http requests
			if("http".equals(MuseProxyServerUtils.getProtocolForRequest(handledRequest)) && isEnforceHTTPS()  && (String)handledRequest.getAttribute("APPLICATION_ROOT_PARAMETER") == null)
			{	
			  CookieConfigProcessor.unsetCookieIDIfPresent(handledRequest);
			  reply = constructHttpsRedirectReply();						
                      getParentHandler().setReply(reply);
                      markReplyForSending(reply);
                      return;
			}
    } catch (Throwable t)  { }  
    
    // Must run before constructReply, which checks privacy and resolves the file from
    // requestRelativePath.
    decodeRelativePath();
    
    getParentHandler().setReply(constructReply());
    reply = getParentHandler().getReply();
    
    //-- connection will be closed after all content was sent
    markReplyForSending(reply);
  }		
	
	protected WebContextAuthentication authenticateRequest()
	{ return null; }

	/**
	 * Registers the mBean associated with this object
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		mBeanRegistrationName = rootObjectName + ",name=" + getIdentifier();
		ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModulePublicMBean.mBeanInfo, this, mBeanRegistrationName);
	}

	/**
	 * Unregisters  the mBean associated with this object
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception
	{
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
	}

	/**
	 * Construct the reply for the requested resource; private resources get a not found reply
	 *
	 * @return {@link com.soldetix.muse.proxy.core.Reply}
	 */
	private Reply constructReply()
	{
		// Private resources get the same not found reply as a missing file, and the refusal is
		// logged.
		if (parentWebContext.isPrivateResource(requestRelativePath))
    {
      // Stays empty when the request handler has no parent, so the log still prints
      // "connection.id=" with nothing after it.
      String parentHandlerId = "";
      if (parentRequestHandler.getParentHandler() != null) parentHandlerId = parentRequestHandler.getParentHandler().getId();
      MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Cannot serve resource " + requestRelativePath + " because the resource is private.");
			return constructNotFoundErrorReply(handledRequest.getURL());
    }

		File resourceFile = getResourceFile(requestRelativePath);

		return constructResourceReply(resourceFile);
	}
  
  /**
   * The serial verification passes unconditionally for this module.
   */
  protected boolean verifyMuseProxySerial() throws Exception
	{ return true; }

}
