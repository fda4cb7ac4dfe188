/*
 * A checked exception that carries only a message and no cause, so the message is all a handler
 * receives.
 */
package com.soldetix.muse.proxy.handler.web;

/**
 * An exception whose message already describes the problem for the log or the user; the loaders
 * pass it on unchanged instead of wrapping it again.
 */
public class HandledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HandledException(String message)
	{
		super(message);
	}
}
