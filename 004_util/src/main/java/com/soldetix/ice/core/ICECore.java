/*
 * Gives out a fixed version string and loads the library's message bundle through static methods;
 * the private constructor keeps the class from being instantiated from outside.
 */
package com.soldetix.ice.core;

import java.util.ResourceBundle;

/**
 * The ICE library's version and messages.
 */
public class ICECore {

	/** The library version; callers compare it as a string. */
	public static final String VERSION = "2.3.1.0";

	private static final String BUNDLE_NAME = "com.soldetix.ice.util.resources.ICEResources";

	/** Can't instantiate */
	private ICECore() { }

	public static String getVersion() {
		return VERSION;
	}

	/** The bundle of the com.soldetix.ice.util.resources.BundleConstants keys. */
	public static ResourceBundle getICEResourceBundle() {
		// getBundle throws MissingResourceException when no bundle of this base name can be found.
		return ResourceBundle.getBundle(BUNDLE_NAME);
	}
}
