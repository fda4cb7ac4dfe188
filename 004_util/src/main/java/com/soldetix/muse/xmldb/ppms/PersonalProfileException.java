/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.soldetix.muse.xmldb.ppms;

/**
 * A personal profile cannot be loaded or saved; the cause tells why.
 */
public class PersonalProfileException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersonalProfileException(String message) {
		super(message);
	}
}
