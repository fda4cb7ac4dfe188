/*
 * Column headers for a users CSV, in declaration order.
 */
package com.soldetix.muse.idm.service;

public enum UsersCSVHeader {
	EMAIL, FULLNAME, PASSWORD, AFFILIATION, STATUS, ENABLED, LOCKED, EXPIRY_AT, ROLES
}
