/*
 * A checked exception with a message and no cause, so callers must declare or catch it.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * A stylesheet is missing or could not be applied.
 */
public class StylesheetProcessingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StylesheetProcessingException(String message)
	{
		super(message);
	}
}
