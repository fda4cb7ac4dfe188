/*
 * Four plain constants. BOTH is a constant of its own, not a combination of BEFORE and AFTER.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * When the pages warn the user about the authentication timeout: never, before the
 * authentication expires, after it expired, or both.
 */
public enum AuthenticationTimeoutAlertWindowType
{
	NONE, BEFORE, AFTER, BOTH
}
