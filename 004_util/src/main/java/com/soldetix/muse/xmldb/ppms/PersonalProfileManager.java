/*
 * Defines the contract for profile storage. An ID is derived from request parameters and then
 * serves as the key for loading a profile document, creating one from a PROPERTIES document, or
 * merging new properties into it. Concrete stores subclass this class and are built reflectively
 * by PersonalProfileManagerFactory, which is why they need the location constructor. Encryption is
 * a flag on each call, so the same manager can give raw or decrypted values.
 */
package com.soldetix.muse.xmldb.ppms;

import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * Stores personal profiles in an XML database. A profile is a document whose root element holds
 * a PROPERTIES element of PROPERTY elements, each with a name attribute:
 * <pre>
 * &lt;PERSONAL_PROFILE id="..."&gt;&lt;PROPERTIES&gt;&lt;PROPERTY name="password"&gt;...&lt;/PROPERTY&gt;&lt;/PROPERTIES&gt;&lt;/PERSONAL_PROFILE&gt;
 * </pre>
 * Implementations have a public constructor taking the database location.
 */
public abstract class PersonalProfileManager {

	/**
	 * The ID of a profile: the "personalID" parameter, else "userName@wwwAuthID".
	 */
	public static String computePersonalID(Hashtable<String, String> parameters) {
		String personalID = parameters.get("personalID");
		if (personalID != null) {
			return personalID;
		}
		// With no personalID the two values are joined: userName "ann" and wwwAuthID "portal" give
		// "ann@portal". An explicit personalID always wins, even when the other two are present.
		return parameters.get("userName") + "@" + parameters.get("wwwAuthID");
	}

	/**
	 * @param decrypt   if <tt>true</tt>, encrypted properties are given decrypted
	 * @return the profile, or null when there is none
	 */
	public abstract Document loadPersonalProfile(String personalID, boolean decrypt) throws XMLDBException, IOException, SAXException;

	/**
	 * Creates a profile from the PROPERTIES document, adding the application user ID, e-mail
	 * and real name.
	 *
	 * @param encrypt   if <tt>true</tt>, properties marked with an encryption are stored encrypted
	 * @return the profile created
	 */
	public abstract Document createPersonalProfile(String personalID, String wwwAuthID, String email, String userName, Document properties, boolean encrypt) throws Exception;

	/** Sets the properties of the PROPERTIES document in the profile, replacing those of the same name. */
	public abstract void savePersonalProperties(String personalID, Document properties, boolean encrypt) throws Exception;
}
