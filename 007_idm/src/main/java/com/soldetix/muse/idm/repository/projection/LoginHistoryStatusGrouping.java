/*
 * Holds one grouped query row: a status string and its count.
 */
package com.soldetix.muse.idm.repository.projection;

import java.io.Serializable;

public interface LoginHistoryStatusGrouping extends Serializable {
	String getStatus();
	Long getCount();
}
