package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;

/**
 * The "request" variable of the application FreeMarker pages.
 */
public class ApplicationFreemarkerRequest extends FreemarkerRequest {
}
