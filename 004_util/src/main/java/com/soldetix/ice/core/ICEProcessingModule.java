/*
 * A Thread subclass that carries a log fixed at construction and a synchronized table of named
 * objects, so other threads can read and set its properties while it runs.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.log.ICELog;

import java.util.Hashtable;

/**
 * A processing thread with its own log and local properties.
 */
public class ICEProcessingModule extends Thread {

	private final Hashtable<String, Object> localProperties = new Hashtable<String, Object>();
	private final ICELog log;

	public ICEProcessingModule(ICELog log) {
		this.log = log;
	}

	public Object getLocalProperty(String name) {
		return localProperties.get(name);
	}

	/** Sets the property; a null value removes it. */
	public void setLocalProperty(String name, Object value) {
		// Hashtable rejects null values, so a null is turned into a removal.
		if (value == null) {
			localProperties.remove(name);
		} else {
			localProperties.put(name, value);
		}
	}

	public ICELog getLog() {
		return log;
	}
}
