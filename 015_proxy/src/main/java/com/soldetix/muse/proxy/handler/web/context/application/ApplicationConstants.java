/*
 * String constants for paths under the application web context; the www root contains a
 * ${WEB_CONTEXT_HOME} placeholder that must be resolved before use.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

public class ApplicationConstants {
	public static final String LOGIN_HOME_DIRECTORY_PATH = "login";

    public static final String UN_REWRITE_WWW_FILE_PATH = "/UnRewriteURL.json";

    public static final String SOURCES_WWW_FILE_PATH = "/sources.html";

	public static final String APPLICATION_WWW_ROOT_PATH = "${WEB_CONTEXT_HOME}/www";
}
