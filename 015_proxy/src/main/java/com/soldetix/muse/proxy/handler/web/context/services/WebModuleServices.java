/*
 * Base for the service modules. No service authenticates its requests. A service answers only when
 * the serial's lifespan and upgrade checks both pass. Otherwise verifyMuseProxySerial builds a
 * localized 410 Gone error reply itself. On either path the reply is stored in the inherited reply
 * field, set on the parent handler and then marked for sending, in that order.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.net.HttpURLConnection;

/**
 * A web module of the Services context. Each service builds its reply in constructReply; the
 * services are served only while the licence is within its lifespan and covers this version.
 */
public abstract class WebModuleServices extends WebModule
{
	public WebModuleServices(WebContext parentContext)
	{
		super(parentContext);
	}

	/**
	 * Each service builds its whole reply here. process sends whatever it returns.
	 */
	protected abstract Reply constructReply();

	/**
	 * Used in the log line when the serial blocks the service.
	 */
	public abstract String getServiceName();

	@Override
	protected void process() throws Exception
	{
		// The reply is stored in the inherited field before it is handed to the parent handler and
		// marked.
		reply = constructReply();
		getParentHandler().setReply(reply);
		markReplyForSending(reply);
	}

	/**
	 * The services do not authenticate their requests.
	 */
	@Override
	protected WebContextAuthentication authenticateRequest()
	{
		return null;
	}

	/**
	 * Replies 410 Gone when the licence is out of its lifespan or does not cover this version.
	 */
	@Override
	protected boolean verifyMuseProxySerial() throws Exception
	{
		// Both checks must pass. A valid lifespan with an invalid upgrade still gets 410.
		if (MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid())
		{
			return true;
		}
		String messageKey = "SERVICES_NOT_SERVED_SN";
		// The request URL goes through escapeHTML before it is placed in the localized message,
		// along with the PRODUCT_NAME property.
		String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey, MuseProxyServerUtils.escapeHTML(handledRequest.getURL()), Constants.getProperty("PRODUCT_NAME"));
		reply = constructErrorReply(HttpURLConnection.HTTP_GONE, message, messageKey, getErrorStylesheetDefaultParameters());
		// Logged at level 1, with the connection id and the service name.
		MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] The \"" + getServiceName() + "\" service is not available with the current Serial Number.");
		getParentHandler().setReply(reply);
		markReplyForSending(reply);
		// Returning false comes after the error reply has already been set on the handler and
		// marked for sending.
		return false;
	}
}
