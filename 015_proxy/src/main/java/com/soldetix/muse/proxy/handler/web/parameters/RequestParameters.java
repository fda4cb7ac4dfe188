package com.soldetix.muse.proxy.handler.web.parameters;

/**
 * The parameters of a request, by name, each with its list of values.
 */
public class RequestParameters extends Parameters
{
}
