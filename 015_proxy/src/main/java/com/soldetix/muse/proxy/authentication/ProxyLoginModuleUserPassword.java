/*
 * Checks the login form's user name and password against the login profile each time login runs.
 * login reloads the profile first, maps the parameter ids to request parameter names, and reads
 * the first value of each. Only after the profile confirms the pair does it store the user on the
 * subject.
 */
package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.Map;

/**
 * Login module that authenticates the user name and password sent by the login form against the
 * users of its login profile (see ProxyLoginModuleUserPasswordDataHandlerXml). On success the user
 * name becomes the log user ID and the "userName" property of the subject; the password parameter
 * is removed from the request parameters either way.
 */
public class ProxyLoginModuleUserPassword extends ProxyLoginModule {

	public ProxyLoginModuleUserPassword(RequestParameters requestParameters, Request request, SharedData sharedData,
			AuthenticationSubject authenticationSubject, AuthenticationData authenticationData,
			Map<String, Object> configurationParameters) {
		super(requestParameters, request, sharedData, authenticationSubject, authenticationData, configurationParameters);
	}

	@Override
	public boolean login() throws Exception {
		// The handler must be the XML profile; any other handler type fails here with a
		// ClassCastException.
		ProxyLoginModuleUserPasswordDataHandlerXml profile = (ProxyLoginModuleUserPasswordDataHandlerXml) proxyLoginModuleDataHandler;
		// The profile is read from disk on every login, so edits to the file take effect without a
		// restart.
		profile.load();

		String userNameParameter = profile.getRequestParameterName(ProxyLoginModuleUserPasswordDataHandlerXml.USER_NAME_PARAM);
		String passwordParameter = profile.getRequestParameterName(ProxyLoginModuleUserPasswordDataHandlerXml.USER_PASSWORD_PARAM);
		Object userName = requestParameters.getParameterFirstValue(userNameParameter);
		Object password = requestParameters.getParameterFirstValue(passwordParameter);
		// The password parameter is marked for removal before any check, so it is stripped even
		// when the login fails.
		if (password != null) {
			addParamToRemove(passwordParameter);
		}
		// instanceof also rejects null, so a missing user name or password fails without an
		// exception.
		if (!(userName instanceof String) || !(password instanceof String)) {
			return false;
		}

		if (!profile.checkPassword((String) userName, (String) password)) {
			return false;
		}
		authenticationSubject.getProperties().put("userName", userName);
		// The profile's LOG_USER_ID, true by default, decides whether the user also becomes the
		// log user ID.
		if (profile.isLogUserID()) {
			setLogUserID((String) userName);
		}
		return true;
	}
}
