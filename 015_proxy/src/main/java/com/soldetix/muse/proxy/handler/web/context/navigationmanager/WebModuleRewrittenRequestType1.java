package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;

import javax.management.MBeanServer;

/**
Web Module handling Type1 rewritten requests, which must carry a valid signature.
*/
public class WebModuleRewrittenRequestType1 extends WebModuleRewrittenRequest implements WebModuleRewrittenRequestType1MBean
{
    /**
     * JMX Bean name.
     */
    private String mBeanRegistrationName = null;

    /**
    * Constructor
    */
    public WebModuleRewrittenRequestType1(WebContext webContext)
    {
        // The loader set below reads LOG_UID; a non-empty value there replaces the true default
        // set here.
        super(webContext);

        // log the UID of each request
        setLogUID(true);

        // use a custom WebModule Loader Xml to read value of configuration file for this context
        setWebModuleLoaderXml(new WebModuleRewrittenRequestType1LoaderXml(this));
    }

  /**
   * Rejects the request when Type1 links are disabled or when its signature is invalid,
   * otherwise processes it as a regular rewritten request.
   * @throws Exception
   */
  protected void process() throws Exception
  {
      // This check runs before the signature check, so with Type1 links disabled every request
      // gets a 404, whatever its signature.
      boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
      if (!enableType1Links)
      {
          MuseProxy.log(1, this, MuseProxySerial.getDisabledType1LinksMessage() + " Returning a \"404 Not Found\" response to Client.");
          reply = constructNotFoundErrorReply(handledRequest.getURL());
          getParentHandler().setReply(reply);
          markReplyForSending(reply);
          return;
      }

      // if the request contained an invalid signature return an error page
      if (Boolean.valueOf((String)handledRequest.getAttribute("ErrorSig")))
      {
          // Reached only when the ErrorSig attribute is the string "true", in any letter case. A
          // missing attribute or any other text counts as false.
          MuseProxy.log(2, this, "Invalid signature for Type1 URL: " + handledRequest.getURL());
          String errorCode = "CANNOT_PROCEED_WITH_URL";
          String errorMessage = ResourceBundleUtil.getGlobalLocalizedMessage(errorCode);
          reply = constructErrorReply(403, errorMessage, errorCode);
          getParentHandler().setReply(reply);
          markReplyForSending(reply);
          return;
      }

      // Reached only when Type1 links are enabled and the signature was not flagged as invalid.
      super.process();
  }


    // JMX REGISTRATION METHODS ---------------------------------------------------------

    public void registerMBean(MBeanServer mBeanServer, String mBeanRegistrationName) throws Exception
    {
        // For example, a prefix "Proxy:type=NM" and identifier "T1" give "Proxy:type=NM,name=T1".
        this.mBeanRegistrationName = mBeanRegistrationName + ",name=" + this.getIdentifier();
        ProxyMBeanUtil.registerModelMBean(mBeanServer, WebModuleRewrittenRequestType1MBean.mBeanInfo, this,
                this.mBeanRegistrationName);

        MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
    }

    public void unregisterMBean(MBeanServer mBeanServer) throws Exception
    {
        // The name is still null if registerMBean was never called.
        ProxyMBeanUtil.unregisterModelMBean(mBeanServer, mBeanRegistrationName);
    }

    /**
     * Type1 modules always use remote ports for their sources.
     */
    public boolean useRemotePorts4Sources() {
      return true;
    }

}
