/*
 * A data carrier with no logic: the handler fills it through the setters and the login module
 * reads it back through the getters, so both work on the same subject object.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;

/**
 * The callback through which the ICE login modules get the login data. The caller's
 * CallbackHandler fills it: the subject, the log, the messages bundle, the login parameters
 * (userID, wwwAuthID, wwwAuthPwd...) and, for ICELoginModulePPMS, the profile manager or
 * whether to use the profile management server.
 */
public class ICECallback implements Callback {

	/**
	 * Starts as a new ICESubject so a module can fill it without any setter call; setSubject may
	 * still replace it, even with null.
	 */
	private ICESubject subject = new ICESubject();
	private ResourceBundle resourceBundle = null;
	private ICELog log = null;
	/**
	 * A raw Hashtable, so keys and values are untyped and neither may be null.
	 */
	private Hashtable parameters = new Hashtable();
	private PersonalProfileManager ppmsManager = null;
	private boolean usePPMS = false;

	public ICECallback() {
	}

	public ICESubject getSubject() {
		return subject;
	}

	public void setSubject(ICESubject subject) {
		this.subject = subject;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public ICELog getLog() {
		return log;
	}

	public void setLog(ICELog log) {
		this.log = log;
	}

	public Hashtable getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable parameters) {
		// The table is stored as given, so later changes by the caller show through.
		this.parameters = parameters;
	}

	public PersonalProfileManager getPPMSManager() {
		return ppmsManager;
	}

	public void setPPMSManager(PersonalProfileManager ppmsManager) {
		this.ppmsManager = ppmsManager;
	}

	public boolean isUsePPMS() {
		return usePPMS;
	}

	public void setUsePPMS(boolean usePPMS) {
		this.usePPMS = usePPMS;
	}
}
