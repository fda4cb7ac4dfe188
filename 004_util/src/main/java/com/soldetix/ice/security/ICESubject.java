/*
 * A serializable record of one user's JAAS subject, variable table and style-sheet location; the
 * subject and location can be replaced, while the table is created once.
 */
package com.soldetix.ice.security;

import com.soldetix.ice.util.ICEProperties;

import java.io.Serializable;

import javax.security.auth.Subject;

/**
 * The user behind a request: the JAAS subject, the user's properties (the variables that user
 * paths are resolved with) and where the user's style sheets are.
 */
public class ICESubject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Subject subject = null;
	/**
	 * Callers change the user's variables through the table getUserProperties returns, since this
	 * field is final.
	 */
	private final ICEProperties userProperties = new ICEProperties();
	private String userStyleSheetsLocation = null;

	public ICESubject() {
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public ICEProperties getUserProperties() {
		return userProperties;
	}

	public String getUserStyleSheetsLocation() {
		return userStyleSheetsLocation;
	}

	public void setUserStyleSheetsLocation(String location) {
		this.userStyleSheetsLocation = location;
	}
}
