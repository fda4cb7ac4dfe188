/*
 * Spring Data repository for LoginHistory rows, with Specification filtering and aggregate
 * statistics. The grouping queries return projections holding a key and its count, with the most
 * frequent key first.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.repository.projection.LoginHistoryIpGrouping;
import com.soldetix.muse.idm.repository.projection.LoginHistoryStatusGrouping;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface LoginHistoryRepository extends JpaRepository<LoginHistory, Long>, JpaSpecificationExecutor<LoginHistory> {

    /**
     * The Pageable caps how many groups come back, so PageRequest.of(0, 10) yields the ten most
     * frequent IPs; a null ip forms a group whose count is 0, since COUNT skips nulls.
     */
    @Query("SELECT l.ip as ip, count(l.ip) as count FROM LoginHistory l GROUP BY l.ip ORDER BY COUNT(l.ip) DESC")
    List<LoginHistoryIpGrouping> groupByIp(Pageable pageable);

    /**
     * Not paged, so every distinct status is returned; countByStatus gives the count for one
     * status.
     */
    @Query("SELECT l.status as status, count(l.status) as count FROM LoginHistory l GROUP BY l.status ORDER BY COUNT(l.status) DESC")
    List<LoginHistoryStatusGrouping> groupByStatus();

    long countByStatus(LoginHistoryStatus status);
}
