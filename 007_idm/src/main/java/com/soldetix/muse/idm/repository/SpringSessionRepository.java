/*
 * Spring Data repository over stored SpringSession rows, registered only outside the "test"
 * profile. Time arguments are longs compared with expiryTime, so callers must pass the same unit
 * the rows hold. Rows with a null principalName count as anonymous sessions and the others as user
 * sessions.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.profile.NotTestProfile;
import com.soldetix.muse.idm.repository.projection.SessionLastAccessTimeGrouping;
import com.soldetix.muse.idm.repository.projection.SessionPrincipalNameGrouping;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@NotTestProfile
@Repository
public interface SpringSessionRepository extends JpaRepository<SpringSession, String>, JpaSpecificationExecutor<SpringSession> {

    @Query("SELECT s.principalName as principalName, count(s.principalName) as count FROM SpringSession s WHERE s.principalName IS NOT NULL GROUP BY s.principalName ORDER BY COUNT(s.principalName) DESC")
    List<SessionPrincipalNameGrouping> groupByPrincipalName(Pageable pageable);

    /**
     * Divides lastAccessTime by 1000, treating it as epoch milliseconds, and groups by day string;
     * from_unixtime is a database function. With no ORDER BY, group order is left to the database.
     */
    @Query(value = "SELECT count(s) as count, from_unixtime(s.lastAccessTime / 1000, '%Y-%m-%d') AS lastAccessTime FROM SpringSession s GROUP BY lastAccessTime")
    List<SessionLastAccessTimeGrouping> groupByLastAccessTime(Pageable pageable);


    /**
     * Strictly greater than, so a session whose expiryTime equals time is already not counted.
     */
    @Query(value = "SELECT count(s) FROM SpringSession s WHERE s.expiryTime > :time AND s.principalName IS NOT NULL")
    long numberOfUserSessions(@Param(value="time") long time);

    @Query(value = "SELECT count(s) FROM SpringSession s WHERE s.expiryTime > :time AND s.principalName IS NULL")
    long numberOfAnonymousSessions(@Param(value="time") long time);

    Collection<SpringSession> findByPrincipalName(String principalName);

    @Query(value = "SELECT count(s) FROM SpringSession s WHERE s.principalName = :principalName AND s.expiryTime > :time")
    long countActiveSessionsByPrincipalName(@Param(value="principalName") String principalName, @Param(value="time") long time);

    /**
     * Anonymous sessions whose expiryTime is below time, the expired ones.
     */
    List<SpringSession> findByPrincipalNameIsNullAndExpiryTimeLessThan(long time);

    List<SpringSession> findByPrincipalNameIsNotNullAndExpiryTimeGreaterThan(long time);

    void deleteBySessionId(String id);
}
