/*
 * Serves queries and cleanup over persisted Spring Session rows via SpringSessionRepository.
 * Lookups by principal name guard against blank names. Searches combine pagination from
 * PaginationUtils with a specification from SpringSessionSpecifications. Purging loads expired
 * sessions that have no principal name and deletes them, reporting how many it removed.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.SessionSearchDto;
import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.repository.SpringSessionRepository;
import com.soldetix.muse.idm.specifications.SpringSessionSpecifications;
import com.soldetix.muse.idm.utils.PaginationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SpringSessionServiceImpl implements SpringSessionService {

	private final SpringSessionRepository springSessionRepository;

	@Override
	@Transactional(readOnly = true)
    public Collection<SpringSession> getAllSessions(String principalName) {
		// A null, empty or whitespace-only name returns an immutable empty list without a query.
		if (StringUtils.isBlank(principalName)) {
			return Collections.emptyList();
		}

		return springSessionRepository.findByPrincipalName(principalName);
	}

	@Override
	@Transactional(readOnly = true)
	public Page<SpringSession> findAll(SessionSearchDto sessionSearchDto) {

		// get pagination
		PageRequest pagination = PaginationUtils.getPagination(sessionSearchDto, new SpringSession());

		// specification for search
		Specification<SpringSession> specification = SpringSessionSpecifications.search(sessionSearchDto);

		// search using repository
		return springSessionRepository.findAll(specification, pagination);
	}

	@Override
	@Transactional(readOnly = true)
	public long countActiveSessions(String principalName) {

		// Blank names count as zero active sessions.
		if (StringUtils.isBlank(principalName)) {
			return 0;
		}

		// The current time is passed so the repository can count only sessions whose expiry is
		// still ahead.
		return springSessionRepository.countActiveSessionsByPrincipalName(principalName, System.currentTimeMillis());
	}

	@Override
	public long purgeExpiredSessionsWithNullPrincipalName() {

		// find expired sessions
		List<SpringSession> foundSessions = springSessionRepository.findByPrincipalNameIsNullAndExpiryTimeLessThan(System.currentTimeMillis());

		// If nothing has expired, deleteAll is not called and 0 is returned.
		if (CollectionUtils.isEmpty(foundSessions)) {
			return 0;
		}

		// delete sessions
		springSessionRepository.deleteAll(foundSessions);

		// The count is the size of the loaded list, so it is the number of rows passed to
		// deleteAll.
		return foundSessions.size();
	}

	@Override
	public void deleteBySessionID(String sessionID) {
		springSessionRepository.deleteBySessionId(sessionID);
	}

	public SpringSessionServiceImpl(SpringSessionRepository springSessionRepository) {
		this.springSessionRepository = springSessionRepository;
	}

}
