/*
 * Hands out new, empty ICEConfiguration objects through a static method; the caller must call
 * load() on each one before reading values.
 */
package com.soldetix.ice.util.configuration;

/**
 * Creates ICEConfiguration objects.
 */
public class ICEConfigurationFactory {

	/** Can't instantiate */
	private ICEConfigurationFactory() { }

	/** A new, empty configuration; call load() on it. */
	public static ICEConfiguration makeConfiguration() {
		return new ICEConfiguration();
	}
}
