/*
 * A plain HashMap that the login modules of one request share by key; it is not synchronized.
 */
package com.soldetix.muse.proxy.authentication;

import java.util.HashMap;

/**
 * Data shared by the login modules that run for one authentication request; a module may leave
 * values here for the modules that run after it.
 */
public class SharedData extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
