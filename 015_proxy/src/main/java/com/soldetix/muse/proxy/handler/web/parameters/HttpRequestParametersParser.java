/*
 * Copies every decoded parameter of a request into a RequestParameters object that is kept for the
 * parser's lifetime. The order in which values are merged comes from request.getParameters.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.Request;

import java.util.List;
import java.util.Map;

/**
 * Reads the decoded GET parameters of a request, then its POST parameters; the values of a name
 * present in both are appended in that order.
 */
public class HttpRequestParametersParser implements RequestParametersParser
{
	/**
	 * The same object is reused and is not cleared between calls to parseParameters.
	 */
	protected RequestParameters requestParameters = new RequestParameters();

	@Override
	public void parseParameters(Request request)
	{
		// A null request leaves the collected parameters untouched.
		if (request == null)
		{
			return;
		}
		// Each name is passed with its whole value list.
		for (Map.Entry<String, List<String>> parameter : request.getParameters(true).entrySet())
		{
			requestParameters.setParameter(parameter.getKey(), parameter.getValue());
		}
	}

	@Override
	public RequestParameters getRequestParameters()
	{
		return requestParameters;
	}
}
