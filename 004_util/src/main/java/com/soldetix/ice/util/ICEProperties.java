/*
 * A string Hashtable whose copy constructor and setValue skip null names and turn null values into
 * removals, where a plain put would throw NullPointerException.
 */
package com.soldetix.ice.util;

import java.util.Hashtable;
import java.util.Map;

/**
 * Named string values, the variable source of ICEConfiguration.resolveVariables and
 * revertVariables. Null keys or values are left out.
 */
public class ICEProperties extends Hashtable<String, String> {

	private static final long serialVersionUID = 1L;

	public ICEProperties() {
	}

	public ICEProperties(Map<String, String> values) {
		if (values != null) {
			// Entries go through setValue, so null keys or values in the source map are dropped
			// instead of failing.
			for (Map.Entry<String, String> entry : values.entrySet()) {
				setValue(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Sets the value; a null value removes the name. */
	public void setValue(String name, String value) {
		if (name == null) {
			return;
		}
		if (value == null) {
			remove(name);
		} else {
			put(name, value);
		}
	}
}
