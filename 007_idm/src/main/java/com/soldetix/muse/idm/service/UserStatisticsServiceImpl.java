/*
 * Gathers user-account counts and groupings from UserRepository into one UserStatisticsDto,
 * issuing a separate repository query for each figure.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.UserStatisticsDto;
import com.soldetix.muse.idm.entity.Roles;
import com.soldetix.muse.idm.entity.TOTPStates;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.utils.DateUtils;

import java.time.LocalDate;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserStatisticsServiceImpl implements UserStatisticsService {

	private final UserRepository userRepository;

	/**
	 * The read-only setting overrides the class-level read-write transaction, so every query below
	 * runs in one read-only transaction.
	 */
	@Override
	@Transactional(readOnly = true)
	public UserStatisticsDto getStatistics() {
		final UserStatisticsDto userStatisticsDto = new UserStatisticsDto();
		userStatisticsDto.setNumberOfAccounts(this.userRepository.count());
		userStatisticsDto.setNumberOfLockedAccounts(this.userRepository.countByLockedTrue());
		userStatisticsDto.setNumberOfDisabledAccounts(this.userRepository.countByEnabledFalse());
		userStatisticsDto.setNumberOfInactiveAccounts(this.userRepository.countByLastLoginIsNull());
		// Expired means an expiry date strictly before today, so an account whose expiry date is
		// today is not counted here.
		userStatisticsDto.setNumberOfExpiredAccounts(this.userRepository.countByExpiryAtLessThan(LocalDate.now()));
		// The same role-count query runs once with the admin role name and once with the user role
		// name.
		userStatisticsDto.setNumberOfAdminAccounts(this.userRepository.countByAdminAccounts(Roles.ADMIN.getRoleName()));
		userStatisticsDto.setNumberOfUserAccounts(this.userRepository.countByAdminAccounts(Roles.USER.getRoleName()));
		// Counts accounts whose expiry lies between today and NUMBER_OF_DAYS_UNTIL_ABOUT_TO_EXPIRY
		// days ahead.
		userStatisticsDto.setNumberOfAboutToExpireAccounts(
				this.userRepository.countByExpiryAtBetween(LocalDate.now(), LocalDate.now().plusDays(DateUtils.NUMBER_OF_DAYS_UNTIL_ABOUT_TO_EXPIRY)));
		userStatisticsDto.setGroupByStatus(this.userRepository.groupByStatus());
		// Only the first page of ten affiliation groups is requested.
		userStatisticsDto.setGroupByAffiliation(this.userRepository.groupByAffiliation(PageRequest.ofSize(10)));
		userStatisticsDto.setNumberOfTOTPEnabledAccounts(this.userRepository.countByTotpState(TOTPStates.ENABLED));
		userStatisticsDto.setNumberOfTOTPDisabledAccounts(this.userRepository.countByTotpState(TOTPStates.DISABLED));
		return userStatisticsDto;
	}

	public UserStatisticsServiceImpl(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

}
