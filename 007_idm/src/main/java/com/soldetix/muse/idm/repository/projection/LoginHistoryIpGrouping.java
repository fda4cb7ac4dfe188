/*
 * Holds one grouped query row: an IP string and its count.
 */
package com.soldetix.muse.idm.repository.projection;

import java.io.Serializable;

public interface LoginHistoryIpGrouping extends Serializable {
	String getIp();
	Long getCount();
}
