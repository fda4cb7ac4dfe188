/*
 * Declares read access to recorded login attempts: a filtered, paged search and a summary of
 * counts and groupings.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.LoginHistorySearchDto;
import com.soldetix.muse.idm.dto.LoginHistoryStatisticsDto;
import com.soldetix.muse.idm.entity.LoginHistory;

import org.springframework.data.domain.Page;

public interface LoginHistoryService {

    Page<LoginHistory> findAll(LoginHistorySearchDto loginHistorySearchDto);

    LoginHistoryStatisticsDto getStatistics();

}
