/*
 * Exposes one fixed idle-session limit through a static getter: 30 * 60 * 1000 gives 1,800,000
 * milliseconds.
 */
package com.soldetix.ice.core;

/**
 * Session settings shared by the library.
 */
public class ICESession {

	/** 30 minutes, in milliseconds. */
	private static final long MAX_INACTIVE_INTERVAL = 30 * 60 * 1000L;

	/** Can't instantiate */
	private ICESession() { }

	/** The time, in milliseconds, after which an idle session ends. */
	public static long getMaxInactiveInterval() {
		return MAX_INACTIVE_INTERVAL;
	}
}
