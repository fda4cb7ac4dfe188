/*
 * Spring Data repository for PersistentLogins rows keyed by a String id. They are found or deleted
 * by series, session ID or username, and one row is rewritten in place by series.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.PersistentLogins;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PersistentLoginsRepository extends JpaRepository<PersistentLogins, String> {

    void deleteByUsername(String username);

    void deleteBySessionID(String sessionID);

    PersistentLogins findBySeries(String series);

    PersistentLogins findBySessionID(String sessionID);

    List<PersistentLogins> findByUsername(String username);

    long countByUsername(String username);

    @Transactional
    void deleteBySeries(String series);

    /**
     * Bulk JPQL update that bypasses the persistence context, so PersistentLogins already loaded
     * keep their old token. No matching series changes nothing and raises no error.
     */
    @Transactional
    @Modifying
    @Query("UPDATE PersistentLogins p SET p.token = :token, p.last_used = :last_used , p.sessionID = :sessionID  WHERE p.series = :series")
    void updateBySeries(@Param("token")String token,@Param("last_used") LocalDateTime last_used, @Param("sessionID") String sessionID, @Param("series") String series);
}
