/*
 * Lists the levels an authentication module can have in a group. The constant names are lower case
 * so that they match the LEVEL values exactly as written.
 */
package com.soldetix.muse.proxy.authentication;

/**
 * The level of one authentication module of an authentication group. The names are the values of
 * the LEVEL element of the authentication groups configuration file.
 * <ul>
 * <li>optional - the group is authenticated when at least one optional module succeeds</li>
 * <li>required - must succeed; the following modules still run</li>
 * <li>requisite - must succeed; a failure stops the following modules</li>
 * <li>sufficient - a success ends the authentication successfully</li>
 * </ul>
 */
public enum AuthenticationLevel {
	optional,
	required,
	requisite,
	sufficient
}
