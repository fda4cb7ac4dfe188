/*
 * Plain constants with no data. ordinal and values() follow the declaration order.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * The kinds of credentials a request may carry for authentication.
 */
public enum AuthenticationAccessDetailType
{
	USER_NAME, USER_PASSWORD, UID, AUTHENTICATION_TOKEN
}
