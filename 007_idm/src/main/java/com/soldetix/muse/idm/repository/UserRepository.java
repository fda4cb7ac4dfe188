/*
 * Spring Data repository for User rows keyed by UUID, with Specification support. It offers
 * lookups by email, token, attributes and roles, and counts used for statistics. It also provides
 * grouping projections and bulk deletes.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.TOTPStates;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.projection.EmailOnly;
import com.soldetix.muse.idm.repository.projection.UserAffiliationGrouping;
import com.soldetix.muse.idm.repository.projection.UserStatusGrouping;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, UUID>, JpaSpecificationExecutor<User> {

    Optional<User> findByEmailAndToken_Token(String emailAdress, String tokenValue);

    default User findByEmail(String email) {
        return findByEmailIgnoreCase(email);
    }

    User findByEmailIgnoreCase(String email);

    /**
     * Deletes users whose token was never completed and expired before expiryAt, sparing those
     * with the given status. It returns the deleted users and needs a transaction from the caller.
     */
    List<User> deleteByToken_CompletedAtNullAndToken_ExpiryAtLessThanAndStatusNot(LocalDateTime expiryAt, Status status);

    void deleteByIdIn(List<UUID> ids);

    @Query(value = "SELECT DISTINCT affiliation FROM User WHERE affiliation IS NOT NULL")
    Optional<List<String>>findNotNullDistinctAffiliation();

    Long countByExpiryAt(LocalDate expiryAt);

    /**
     * The returned Stream must be consumed inside an open transaction and closed afterwards.
     */
    Stream<EmailOnly> findAllByRolesIn(Set<Role> roles);

    List<User> findByRolesIn(Set<Role> roles);

    long countByLockedTrue();

    long countByEnabledFalse();

    long countByLastLoginIsNull();

    long countByExpiryAtLessThan(LocalDate now);

    @Query(value = "SELECT COUNT(*) FROM User u INNER JOIN u.roles r where r.name = :roleName")
    long countByAdminAccounts(@Param(value ="roleName") String roleName);

    long countByExpiryAtBetween(LocalDate from, LocalDate to);

    /**
     * Users with strictly more than max history rows, e.g. max 5 returns users having six or more.
     */
    @Query(value = "SELECT u FROM User u WHERE u.id IN (SELECT p.user from PasswordHistory p GROUP BY p.user HAVING COUNT(p.user) > :max)")
    List<User> findUsersWithMoreThanNPasswordHistories(@Param(value="max") long max);

    /**
     * The left join leaves p.user null only for users without any history row, which this query
     * selects.
     */
    @Query(value = "SELECT u FROM User u LEFT JOIN PasswordHistory p ON u.id = p.user WHERE p.user IS NULL")
    List<User> findAllUsersWithowtPasswordHistory();

    /**
     * One user with an attribute matching both name and value; null when none matches.
     */
    User findByAttributes_NameAndAttributes_Value(String name, String org);

    User findByPaymentCustomerId(String customerId);

    List<User> findByEmailIn(Collection<String> emails);

    /**
     * COUNT skips nulls, so a null status or affiliation group reports count 0.
     */
    @Query("SELECT u.status as status, count(u.status) as count FROM User u GROUP BY u.status ORDER BY COUNT(u.status) DESC")
    List<UserStatusGrouping> groupByStatus();

    @Query("SELECT u.affiliation as affiliation, count(u.affiliation) as count FROM User u GROUP BY u.affiliation ORDER BY COUNT(u.affiliation) DESC")
    List<UserAffiliationGrouping> groupByAffiliation(Pageable pageable);



    /**
     * Despite the parameter name, any TOTPStates value can be counted.
     */
    @Query(value = "SELECT COUNT(*) FROM User u where u.totpState = :totpState")
    long countByTotpState(@Param(value ="totpState") TOTPStates disabled);
}
