/*
 * Contract for producing a snapshot of aggregate user-account statistics.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.UserStatisticsDto;

public interface UserStatisticsService {
	
	UserStatisticsDto getStatistics();

}
