/*
 * A data holder for the error template. It adds the HTTP status code and description to the base
 * response values.
 */
package com.soldetix.muse.proxy.handler.web.freemarker;

/**
 * The "response" object of the FreeMarker error page: the error message and key, and the HTTP
 * status code and description.
 */
public class ErrorFreemarkerResponse extends FreemarkerResponse
{
	/**
	 * Stays 0, which is not an HTTP status, if the handler never sets it. The template would then
	 * show 0.
	 */
	private int errorStatusCode = 0;
	private String errorStatusDescription = null;

	public int getErrorStatusCode()
	{
		return errorStatusCode;
	}

	public void setErrorStatusCode(int errorStatusCode)
	{
		this.errorStatusCode = errorStatusCode;
	}

	public String getErrorStatusDescription()
	{
		return errorStatusDescription;
	}

	public void setErrorStatusDescription(String errorStatusDescription)
	{
		this.errorStatusDescription = errorStatusDescription;
	}
}
