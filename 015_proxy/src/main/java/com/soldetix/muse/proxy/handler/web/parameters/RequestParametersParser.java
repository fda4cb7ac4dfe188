/*
 * Declares the contract: parse a request, then read the collected parameters.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.Request;

/**
 * Reads the parameters of a request.
 */
public interface RequestParametersParser
{
	public void parseParameters(Request request);

	public RequestParameters getRequestParameters();
}
