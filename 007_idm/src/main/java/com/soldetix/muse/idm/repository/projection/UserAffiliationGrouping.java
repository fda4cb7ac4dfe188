/*
 * Holds one grouped query row: an affiliation string and its count.
 */
package com.soldetix.muse.idm.repository.projection;

import java.io.Serializable;

public interface UserAffiliationGrouping extends Serializable {
	String getAffiliation();
	Long getCount();
}
