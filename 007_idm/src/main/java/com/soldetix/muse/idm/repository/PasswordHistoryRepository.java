/*
 * Spring Data repository for PasswordHistory rows of a User, with full, paged, newest-first and
 * single-newest lookups.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.PasswordHistory;
import com.soldetix.muse.idm.entity.User;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PasswordHistoryRepository extends JpaRepository<PasswordHistory, Long> {

    Page<PasswordHistory> findByUser(User user, Pageable pageable);

    List<PasswordHistory> findByUser(User user);

    /**
     * Returns null when the user has no history rows.
     */
    PasswordHistory findTopByUserOrderByCreatedAtDesc(User user);

    int countByUser(User user);

    List<PasswordHistory> findByUserOrderByCreatedAtDesc(User user);

    /**
     * Pairs with a Pageable to fetch only the newest entries, e.g. PageRequest.of(0, 3) gives the
     * three latest.
     */
    List<PasswordHistory> findByUserOrderByCreatedAtDesc(User user, Pageable pageable);
}
