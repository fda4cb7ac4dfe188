/*
 * Carries user account counts and grouped lists for a statistics view, with Lombok @Data
 * generating accessors, equals, hashCode and toString.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.repository.projection.UserAffiliationGrouping;
import com.soldetix.muse.idm.repository.projection.UserStatusGrouping;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class UserStatisticsDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** Name of the model attribute.  */
	public static final String MODEL_ATTRIBUTE_NAME = "userStatistics";
	
	private long numberOfAccounts;
	
	private long numberOfExpiredAccounts;
	
	private long numberOfLockedAccounts;
	
	private long numberOfDisabledAccounts;
	
	private long numberOfAboutToExpireAccounts;
	
	private long numberOfAdminAccounts;
	
	private long numberOfUserAccounts;
	
	private long numberOfInactiveAccounts;
	
	private long numberOfTOTPDisabledAccounts;
	
	private long numberOfTOTPEnabledAccounts;
	
	/**
	 * The counts start at 0 and both grouping lists start null until they are set.
	 */
	private List<UserStatusGrouping> groupByStatus;
	
	private List<UserAffiliationGrouping> groupByAffiliation;
}
