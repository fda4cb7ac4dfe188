/*
 * Builds a session statistics snapshot from SpringSessionRepository. It combines the total session
 * count, counts of user and anonymous sessions measured against the current time, and the top
 * groups by principal name and by last access time. All queries run in one read-only transaction.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.SessionStatisticsDto;
import com.soldetix.muse.idm.repository.SpringSessionRepository;
import com.soldetix.muse.idm.repository.projection.SessionLastAccessTimeGrouping;
import com.soldetix.muse.idm.repository.projection.SessionPrincipalNameGrouping;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SessionStatisticsServiceSpringSession implements SessionStatisticsService  {

	/**
	 * Page size for both groupings: only the first 10 groups are returned.
	 */
	private static final int DEFAULT_TOP_LIMIT = 10;

	private final SpringSessionRepository springSessionRepository;

	public SessionStatisticsServiceSpringSession(SpringSessionRepository springSessionRepository) {
		this.springSessionRepository = springSessionRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public SessionStatisticsDto getStatistics() {

		long totalNumberOfSessions = springSessionRepository.count();

		// The clock is read separately here and for the anonymous count, so the two counts use
		// cutoffs that can differ by a few milliseconds.
		long numberOfUserSessions = springSessionRepository.numberOfUserSessions(System.currentTimeMillis());

		long numberOfAnonymousSessions = springSessionRepository.numberOfAnonymousSessions(System.currentTimeMillis());

		// Page 0 of size 10; the ordering of groups is set by the repository query.
		List<SessionPrincipalNameGrouping> groupByPrincipalName = springSessionRepository.groupByPrincipalName(PageRequest.of(0, DEFAULT_TOP_LIMIT));

		List<SessionLastAccessTimeGrouping> groupByLastAccessTime = springSessionRepository.groupByLastAccessTime(PageRequest.of(0, DEFAULT_TOP_LIMIT));

		return SessionStatisticsDto.builder()
				.totalNumberOfSessions(totalNumberOfSessions)
				.numberOfUserSessions(numberOfUserSessions)
				.numberOfAnonymousSessions(numberOfAnonymousSessions)
				.groupByPrincipalName(groupByPrincipalName)
				.groupByLastAccessTime(groupByLastAccessTime)
				.build();
	}

}
