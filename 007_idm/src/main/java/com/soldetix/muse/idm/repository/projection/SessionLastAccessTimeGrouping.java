/*
 * Holds one grouped query row: a last-access-time string and its count.
 */
package com.soldetix.muse.idm.repository.projection;

import java.io.Serializable;

public interface SessionLastAccessTimeGrouping extends Serializable {
	String getLastAccessTime();
	Long getCount();
}
