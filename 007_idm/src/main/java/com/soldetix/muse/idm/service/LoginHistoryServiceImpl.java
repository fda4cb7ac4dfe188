/*
 * Reads the login history for a search and for a statistics summary. findAll turns one search DTO
 * into both a page request and a JPA specification and runs them together against the repository.
 * getStatistics runs five separate repository queries inside one read-only transaction and gathers
 * their results into a single DTO.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.LoginHistorySearchDto;
import com.soldetix.muse.idm.dto.LoginHistoryStatisticsDto;
import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.repository.LoginHistoryRepository;
import com.soldetix.muse.idm.repository.projection.LoginHistoryIpGrouping;
import com.soldetix.muse.idm.repository.projection.LoginHistoryStatusGrouping;
import com.soldetix.muse.idm.specifications.LoginHistorySpecifications;
import com.soldetix.muse.idm.utils.PaginationUtils;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LoginHistoryServiceImpl implements LoginHistoryService {

    @Override
    @Transactional(readOnly = true)
    public Page<LoginHistory> findAll(LoginHistorySearchDto loginHistorySearchDto) {
        // Paging and sorting come from the search DTO through PaginationUtils, with an empty
        // LoginHistory instance passed alongside it.
        PageRequest pagination = PaginationUtils.getPagination(loginHistorySearchDto, new LoginHistory());
        Specification<LoginHistory> specification = LoginHistorySpecifications.search(loginHistorySearchDto);

        // Filtering and paging happen in one repository call, so the page holds only matching rows
        // and its totals count only those.
        return loginHistoryRepository.findAll(specification, pagination);
    }

    @Override
    @Transactional(readOnly = true)
    public LoginHistoryStatisticsDto getStatistics() {
        // Counts all rows regardless of status, and the failed and success totals are separate
        // queries, not derived from this one.
        long numberOfLogins             = loginHistoryRepository.count();
        long totalNumberOfFailedLogins  = loginHistoryRepository.countByStatus(LoginHistoryStatus.FAILED);
        long totalNumberOfSuccessLogins = loginHistoryRepository.countByStatus(LoginHistoryStatus.SUCCESS);
        // Only the first page of ten IP groups is requested, so the DTO holds at most ten IP
        // entries.
        List<LoginHistoryIpGrouping> groupByIp         = loginHistoryRepository.groupByIp(PageRequest.of(0, 10));
        List<LoginHistoryStatusGrouping> groupByStatus = loginHistoryRepository.groupByStatus();

        return LoginHistoryStatisticsDto.builder()
                .numberOfLogins(numberOfLogins)
                .groupByIp(groupByIp)
                .groupByStatus(groupByStatus)
                .totalNumberOfFailedLogins(totalNumberOfFailedLogins)
                .totalNumberOfSuccessLogins(totalNumberOfSuccessLogins)
                .build();
    }

    /**
     * Repository injected through the constructor and used by both queries.
     */
    private final LoginHistoryRepository loginHistoryRepository;

    public LoginHistoryServiceImpl(LoginHistoryRepository loginHistoryRepository) {
        this.loginHistoryRepository = loginHistoryRepository;
    }
}
