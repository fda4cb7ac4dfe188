/*
 * Lists the four access types of a file set; WebContextFileSetsLoaderXml parses them from TYPE by
 * exact constant name.
 */
package com.soldetix.muse.proxy.handler.web.context;

/**
 * How the files of a file set are served: to everyone (PUBLIC), never (PRIVATE), only to
 * authenticated clients (AUTHENTICATED), or to clients in the middle of authenticating
 * (AUTHENTICATION_FLOW, such as login pages).
 */
public enum WebContextFileSetType
{
	PUBLIC, PRIVATE, AUTHENTICATED, AUTHENTICATION_FLOW
}
