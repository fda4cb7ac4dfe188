/*
 * Preferences for the authentication token filter, exposed over JMX through the implemented MBean
 * interface. The timeout lives in the global proxy options under
 * NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT, not in this object's own values; the setter
 * validates and updates that option, and saveToDisk copies it into the
 * AUTHENTICATION_TOKEN_TIMEOUT element of the file named by this object's CONFIGURATION_FILE
 * value. Unlike the parent's save, failures here surface as RuntimeExceptions.
 */
package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.MuseProxyAuthenticationTokenPrefsMBean;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MuseProxyAuthenticationTokenPrefs extends FilterPrefs implements MuseProxyAuthenticationTokenPrefsMBean {

	/**
	 * Writes the current authentication token timeout to the filter's configuration file.
	 *
	 */
	public void saveToDisk() {

		// The file comes from this object's CONFIGURATION_FILE entry rather than from the filter
		// manager as in the parent class.
		File webContextConfigurationFile = new File(getString("CONFIGURATION_FILE"));

		if(!webContextConfigurationFile.exists())
			throw new RuntimeException("Invalid MuseProxyAuthenticationToken filter configuration file: '"+webContextConfigurationFile.getAbsolutePath()+"'.");

		Document configurationDocument = null;
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(webContextConfigurationFile, false);
		} catch(Exception e) {
			throw new RuntimeException("Invalid '"+webContextConfigurationFile.getAbsolutePath()+"' MuseProxyAuthenticationToken filter configuration File: "+e.getMessage());
		}

			
		// authenticationTokenTimeout
    	Element authenticationTokenTimeoutElement = ICEXmlUtil.getElementByTagName(configurationDocument, "AUTHENTICATION_TOKEN_TIMEOUT", 0);
		// If the element is absent the document is still saved, unchanged.
		if(authenticationTokenTimeoutElement != null) {
			NodeList values = authenticationTokenTimeoutElement.getChildNodes();
			// Removed back to front because the child list is live; the new text is the option
			// value, not a stored preference.
			for(int j=values.getLength()-1; j>=0; j--) {
				authenticationTokenTimeoutElement.removeChild(values.item(j));
			}
			authenticationTokenTimeoutElement.appendChild(configurationDocument.createTextNode(""+getAuthenticationTokenTimeout()));
		}


		boolean successfullySaved = false;
		try {
			successfullySaved = MuseProxyServerUtils.saveFileToDisk(webContextConfigurationFile, configurationDocument);
		} catch(Exception e) {
			throw new RuntimeException("Cannot save the MuseProxyAuthenticationToken filter configuration file: "+e.getMessage());
		}
		// A false result is treated as an error, whereas the parent only logs success.
		if(successfullySaved)
			MuseProxy.log(4, getClass().getName(), "MuseProxyAuthenticationToken filter configuration file \""+webContextConfigurationFile.getAbsolutePath()+"\" was successfully saved.");
		else
			throw new RuntimeException("Cannot save the MuseProxyAuthenticationToken filter configuration file: '"+webContextConfigurationFile.getAbsolutePath()+"'.");

	}

	public long getAuthenticationTokenTimeout() {
		return MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
	}

	public void setAuthenticationTokenTimeout(long authenticationTokenTimeout) {

		// Negative values are ignored silently, as is setting the current value again.
		if(authenticationTokenTimeout<0)
			return;

		long oldValue = getAuthenticationTokenTimeout();
		if(oldValue == authenticationTokenTimeout)
			return;

		// Example: with a session timeout of 1800000 ms any value below 1920000 is rejected and
		// logged, leaving the option unchanged.
		long nsTimeout = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
		// the token must outlive the navigation session by at least two minutes
		if(authenticationTokenTimeout<nsTimeout+120000L) {
			MuseProxy.log(1, this,
							"Trying to set authenticationTokenTimeout ("+authenticationTokenTimeout+") " +
							"to an incorrect value. AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml" +
							" must be significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml ("+nsTimeout+").");
			return;
		}

		// Only the in-memory option changes; saveToDisk must be called to persist it.
		MuseProxy.getOptions().put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT", ""+authenticationTokenTimeout);
		// No change message is logged when the previous value was -1.
		if(oldValue!=-1)
			MuseProxy.log(4, getClass().getName(),
					"The value for the MuseProxyAuthenticationToken filter's AUTHENTICATION_TOKEN_TIMEOUT property was changed "+
					"from \""+oldValue+"\" to \""+authenticationTokenTimeout+"\".");

	}	

}
