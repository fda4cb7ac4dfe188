package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.MBeanServer;

/**
 * Module that answers every request routed to it with a 404 reply.
 */
public class WebModuleNotFound extends WebModule implements WebModuleNotFoundMBean
{
  private String	mBeanRegistrationName = null;
  
  /**
   * The default constructor.
   */
  public WebModuleNotFound(WebContext parentContext)
  { super(parentContext); }

	/**
   * Constructs the reply for a 404 request (Resource Not Found).  
   */ 
  protected void process() throws Exception
  { 
    //-- set the reply
    getParentHandler().setReply(constructNotFoundErrorReply(handledRequest.getURL()));
    // Read back from the parent handler so the reply field is the same object the handler holds.
    reply = getParentHandler().getReply();
    
    //-- add default headers to the reply
    addDefaultHeadersToReply(reply);

    //-- connection will be closed after all content was sent
    markReplyForSending(reply);
  }
  
	/**
	 * Returns null for every request; this module does no authentication of its own.
	 */
	protected WebContextAuthentication authenticateRequest()
	{ return null; }

	/**
	 * Registers the mBean associated with this object  
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		// Joins with ",name=", so root "D:type=X" and identifier "m" give "D:type=X,name=m".
		mBeanRegistrationName = rootObjectName + ",name=" + getIdentifier();
		ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleNotFoundMBean.mBeanInfo, this, mBeanRegistrationName);
	}

	/**
	 * Unregisters  the mBean associated with this object
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception
	{
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
	}

	protected boolean verifyMuseProxySerial() throws Exception
	{
		return true;
	}
}
