package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.handler.web.parameters.Parameters;

/**
 * The parameters of an authentication handler, read from the HANDLER/PARAMETERS element of the
 * authentication groups file (the element name is the parameter name).
 */
public class AuthenticationModuleHandlerParametersData extends Parameters {
}
