/*
 * Lists the ways a new log user ID is combined with one already recorded, each tied to a text
 * identifier used to look it up.
 */
package com.soldetix.muse.proxy.authentication;

import java.util.EnumSet;

public enum LogUserIDMode {
	APPEND("append"),
	OVERWRITE("overwrite"),
	PUT_IF_ABSENT("putIfAbsent");
	
	//attributes
	private String identifier = null;
	
	//constructors
	LogUserIDMode(String identifier) {
		this.identifier = identifier;
	}
	
	//getters & setters
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Compares identifiers ignoring case and returns null when none match, and also for a null
	 * argument.
	 */
	public static LogUserIDMode getByIdentifier(String identifier) {

		for ( LogUserIDMode element : EnumSet.allOf(LogUserIDMode.class) ) {
			if ( element.getIdentifier().equalsIgnoreCase(identifier) )
				return element;
		}

		return null;
	}
}
