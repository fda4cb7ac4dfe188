package com.soldetix.muse.xmldb.ppms;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.AccountException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the XML database server that holds personal profiles (not available here): it
 * keeps the profiles in memory, one store per database location, for as long as the JVM runs.
 * Properties are kept as given, not encrypted.
 */
public class PersonalProfileManagerStub extends PersonalProfileManager {

	private static final Map<String, Map<String, Document>> STORES = new ConcurrentHashMap<String, Map<String, Document>>();

	private final Map<String, Document> profiles;

	public PersonalProfileManagerStub(String location) {
		profiles = STORES.computeIfAbsent(String.valueOf(location), k -> new ConcurrentHashMap<String, Document>());
	}

	public Document loadPersonalProfile(String personalID, boolean decrypt) {
		Document profile = profiles.get(personalID);
		return profile == null ? null : ICEXmlUtil.createXmlDocument(profile);
	}

	public Document createPersonalProfile(String personalID, String wwwAuthID, String email, String userName, Document properties, boolean encrypt) throws Exception {
		if (profiles.containsKey(personalID)) {
			PersonalProfileException e = new PersonalProfileException("The profile " + personalID + " exists.");
			e.initCause(new AccountException("The user exists."));
			throw e;
		}
		Document profile = ICEXmlUtil.createXmlDocument();
		Element root = profile.createElement("PERSONAL_PROFILE");
		root.setAttribute("id", personalID);
		profile.appendChild(root);
		root.appendChild(profile.createElement("PROPERTIES"));
		setProperty(profile, "applicationUserId", wwwAuthID);
		setProperty(profile, "email", email);
		setProperty(profile, "applicationUserRealName", userName);
		merge(profile, properties);
		profiles.put(personalID, profile);
		return ICEXmlUtil.createXmlDocument(profile);
	}

	public void savePersonalProperties(String personalID, Document properties, boolean encrypt) throws Exception {
		Document profile = profiles.get(personalID);
		if (profile == null) {
			PersonalProfileException e = new PersonalProfileException("No profile " + personalID + ".");
			e.initCause(new AccountException("The user is not found."));
			throw e;
		}
		merge(profile, properties);
	}

	private static void merge(Document profile, Document properties) {
		for (Node n = properties.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element property = (Element) n;
				Element old = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='" + property.getAttribute("name") + "']", profile.getDocumentElement());
				if (old != null) {
					old.getParentNode().removeChild(old);
				}
				ICEXmlUtil.getChild(profile.getDocumentElement(), "PROPERTIES").appendChild(profile.importNode(property, true));
			}
		}
	}

	private static void setProperty(Document profile, String name, String value) {
		if (value != null) {
			Element property = ICEXmlUtil.createNode(profile, "PROPERTY", value);
			property.setAttribute("name", name);
			ICEXmlUtil.getChild(profile.getDocumentElement(), "PROPERTIES").appendChild(property);
		}
	}
}
