/*
 * Projection interface that exposes only an email value from a query result.
 */
package com.soldetix.muse.idm.repository.projection;

public interface EmailOnly {
	String getEmail();
}
