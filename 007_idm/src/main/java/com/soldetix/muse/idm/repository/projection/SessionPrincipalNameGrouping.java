/*
 * Holds one grouped query row: a principal name and its count.
 */
package com.soldetix.muse.idm.repository.projection;

import java.io.Serializable;

public interface SessionPrincipalNameGrouping extends Serializable {
	String getPrincipalName();
	Long getCount();
}
