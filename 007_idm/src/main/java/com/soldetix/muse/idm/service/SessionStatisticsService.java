package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.SessionStatisticsDto;

/**
 * Summary counts and top groupings over the stored Spring Sessions.
 */
public interface SessionStatisticsService {

	/**
	 * Retrieve the statistics information about Spring Sessions.
	 *
	 * @return statistics.
	 */
	SessionStatisticsDto getStatistics();

}
