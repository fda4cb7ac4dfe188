/*
 * Instantiates a profile manager reflectively from a class name, so configuration can choose
 * between the stub and the database-backed manager.
 */
package com.soldetix.muse.xmldb.ppms;

/**
 * Creates personal profile managers by class name.
 */
public class PersonalProfileManagerFactory {

	/** The manager used when the profile management server is not used. */
	public static final String PROFILE_MANAGER_STUB_CLASS = "com.soldetix.muse.xmldb.ppms.PersonalProfileManagerStub";

	/** The manager over the XML database server. */
	public static final String DEFAULT_PROFILE_MANAGER_CLASS = "com.soldetix.muse.xmldb.ppms.PersonalProfileManagerXmlDB";

	/** Can't instantiate */
	private PersonalProfileManagerFactory() { }

	/**
	 * @param location  the XML database location, e.g. "xmldb:exist:..."
	 */
	public static PersonalProfileManager createPersonalProfileManager(String className, String location) throws Exception {
		// The class must have a public constructor taking one String. A missing class or
		// constructor, or a constructor that throws, surfaces as an exception, and a class that is
		// not a PersonalProfileManager fails the cast.
		return (PersonalProfileManager) Class.forName(className).getConstructor(String.class).newInstance(location);
	}
}
