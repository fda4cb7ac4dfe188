/*
 * Builds a JPA Criteria `Specification` for `User` from a `UserSearchDto`. It starts from a
 * free-text predicate and ANDs on one predicate for each filled-in filter. Blank strings, null
 * values and day counts of zero or less add nothing. Date-relation filters parse ISO dates, and
 * any parse failure is logged and skipped. The last-login range is built by
 * `LoginHistorySpecifications`. The query is made distinct because the left joins to attributes
 * and roles can return one row per joined entry.
 */
package com.soldetix.muse.idm.specifications;

import com.soldetix.muse.idm.dto.SearchDto;
import com.soldetix.muse.idm.dto.UserSearchDto;
import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.Attribute_;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Role_;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.entity.User_;
import com.soldetix.muse.idm.utils.SQLUtils;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.jpa.domain.Specification;

public final class UserSpecifications {

    private static final Logger log = LogManager.getLogger(UserSpecifications.class);

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private UserSpecifications() {
        throw new IllegalStateException();
    }

    public static Specification<User> filterAndSearch(final UserSearchDto userSeachDto) {
        // The intersection cast makes the lambda itself serializable, since a plain lambda is not.
        return (Specification<User> & Serializable)(root, query, cb) -> {
            // Needed because the left joins to attributes and roles turn one user into several
            // rows when it has several matching entries.
            query.distinct(true);
            // This predicate is always non-null, because a blank term gives an always-true
            // conjunction, so every later `cb.and` has a base to build on.
            Predicate result = getSearchTermPredicate(userSeachDto.getSearchTerm(), root, cb);

            if (StringUtils.isNotBlank(userSeachDto.getAffiliation())) {
                // Both sides are lowercased with `Locale.ROOT`, so this is a case-insensitive
                // exact match, not a substring match.
                result = cb.and(result, cb.equal(cb.lower(root.get(User_.affiliation)), userSeachDto.getAffiliation().toLowerCase(Locale.ROOT)));
            }
            if (Objects.nonNull(userSeachDto.getStatus())) {
                result = cb.and(result, cb.equal(root.get(User_.status), userSeachDto.getStatus()));
            }
            if (Objects.nonNull(userSeachDto.getPaymentStatus())) {
                result = cb.and(result, cb.equal(root.get(User_.paymentStatus), userSeachDto.getPaymentStatus()));
            }
            if (StringUtils.isNotBlank(userSeachDto.getLocked())) {
                // `Boolean.valueOf` maps only "true", in any case, to true, so a value such as
                // "yes" filters for `locked = false`.
                result = createBooleanCriteria(userSeachDto.getLocked(), root, cb, User_.locked, result);
            }
            if (StringUtils.isNotBlank(userSeachDto.getEnabled())) {
                result = createBooleanCriteria(userSeachDto.getEnabled(), root, cb, User_.enabled, result);
            }
            if (Objects.nonNull(userSeachDto.getTotpState())) {
                result = cb.and(result, cb.equal(root.get(User_.totpState), userSeachDto.getTotpState()));
            }
            // Builds an inclusive window from today to today plus N days. For N = 7 it matches
            // `expiryAt` from today through the seventh day ahead.
            if (userSeachDto.getExpiryInDays() > 0) {
                LocalDate currentDate = LocalDate.now();
                LocalDate endDate = currentDate.plusDays(userSeachDto.getExpiryInDays());

                result = cb.and(result, cb.greaterThanOrEqualTo(root.get(User_.expiryAt), currentDate));
                result = cb.and(result, cb.lessThanOrEqualTo(root.get(User_.expiryAt), endDate));
            }
            if (StringUtils.isNotBlank(userSeachDto.getExpired())) {
                // Only "true", in any case, selects past expiry (before today). Any other
                // non-blank text selects `expiryAt` on or after today.
                if (Boolean.parseBoolean(userSeachDto.getExpired())) {
                    result = cb.and(result, cb.lessThan(root.get(User_.expiryAt), LocalDate.now()));
                } else {
                    result = cb.and(result, cb.greaterThanOrEqualTo(root.get(User_.expiryAt), LocalDate.now()));
                }
            }
            if (StringUtils.isNotBlank(userSeachDto.getInactive())) {
                if (Boolean.parseBoolean(userSeachDto.getInactive())) {
                    // "true" compares `lastLogin` to a null literal, and any other non-blank value
                    // uses the not-equal form.
                    result = cb.and(result, cb.equal(root.get(User_.lastLogin), cb.nullLiteral(LocalDateTime.class)));
                } else {
                    result = cb.and(result, cb.notEqual(root.get(User_.lastLogin), cb.nullLiteral(LocalDateTime.class)));
                }
            }
            // Matches lastLogin at or before the current moment minus N days.
            if (userSeachDto.getInactiveInDays() > 0) {
                LocalDateTime currentDate = LocalDateTime.now();
                // For N = 30 and a current time of 10:00, the cutoff is 10:00 thirty days earlier.
                // Unlike the `LocalDate` filters, this cutoff keeps the time of day.
                LocalDateTime endDate = currentDate.minusDays(userSeachDto.getInactiveInDays());

                result = cb.and(result, cb.lessThanOrEqualTo(root.get(User_.lastLogin), endDate));
            }
            if (StringUtils.isNotBlank(userSeachDto.getRoleName())) {
                // Each call adds a separate left join. The role name must match exactly, with no
                // case folding.
                Join<User, Role> userRolesJoin = root.join(User_.roles, JoinType.LEFT);
                result = cb.and(result, cb.equal(userRolesJoin.get(Role_.name), userSeachDto.getRoleName()));
            }
            // Each helper returns `result` unchanged when its relation or start date is missing.
            result = createCreatedAtCriteria(userSeachDto, root, cb, result);
            result = createExpiryAtCriteria(userSeachDto, root, cb, result);
            result = createLastLoginCriteria(userSeachDto, root, cb, result);
            return result;
        };
    }

    private static Predicate createBooleanCriteria(String bool, Root<User> root, CriteriaBuilder cb, SingularAttribute<User, Boolean> attribute, Predicate result) {
        return cb.and(result, cb.equal(root.get(attribute), Boolean.valueOf(bool)));
    }

    /**
     * Trims the term and turns it into a LIKE pattern with `SQLUtils`. The pattern is ORed across
     * email, affiliation, full name, payment customer id and any attribute value.
     */
    private static Predicate getSearchTermPredicate(String searchTerm, Root<User> root, CriteriaBuilder cb) {
        Predicate result;
        if (StringUtils.isNotBlank(searchTerm)) {
            String likePattern = SQLUtils.getLikePattern(searchTerm.trim());
            Predicate emailPredicate = cb.like(root.get(User_.email), likePattern);
            Predicate affiliationPredicate = cb.like(root.get(User_.affiliation), likePattern);
            Predicate fullNamePredicate = cb.like(root.get(User_.fullname), likePattern);
            Predicate paymentCustomerIdPredicate = cb.like(root.get(User_.paymentCustomerId), likePattern);
            // A left join keeps users that have no attributes, so they can still match on their
            // own columns.
            Join<User, Attribute> userAttributeJoin = root.join(User_.attributes, JoinType.LEFT);
            Predicate attributeValuePredicate = cb.like(userAttributeJoin.get(Attribute_.value), likePattern);
            result = cb.or(emailPredicate, affiliationPredicate, fullNamePredicate, paymentCustomerIdPredicate,
                    attributeValuePredicate);
        } else {
            // `cb.and()` with no arguments is an empty conjunction, which is always true.
            result = cb.and();
        }
        return result;
    }

    private static Predicate createCreatedAtCriteria(UserSearchDto userSeachDto, Root<User> root, CriteriaBuilder cb,
            Predicate result) {
        return createLocalDateCriteria(userSeachDto.getCreatedAtDateRelation(), userSeachDto.getCreatedAtDateStart(),
                userSeachDto.getCreatedAtDateEnd(), root, User_.createdAt, cb, result);
    }

    private static Predicate createExpiryAtCriteria(UserSearchDto userSeachDto, Root<User> root, CriteriaBuilder cb,
            Predicate result) {
        return createLocalDateCriteria(userSeachDto.getExpiryAtDateRelation(), userSeachDto.getExpiryAtDateStart(),
                userSeachDto.getExpiryAtDateEnd(), root, User_.expiryAt, cb, result);
    }

    /**
     * Last login is a `LocalDateTime`, so it uses the helper in `LoginHistorySpecifications`
     * rather than the `LocalDate` one below.
     */
    private static Predicate createLastLoginCriteria(UserSearchDto userSeachDto, Root<User> root, CriteriaBuilder cb,
            Predicate result) {
        return LoginHistorySpecifications.createLastLoginCriteria(userSeachDto.getLastLoginDateRelation(),
                userSeachDto.getLastLoginDateStart(), userSeachDto.getLastLoginDateEnd(), root, User_.lastLogin, cb,
                result);
    }

    /**
     * Needs a non-null relation and a non-blank start date. BEFORE and AFTER are strict, EQUALS
     * matches the day, and BETWEEN is inclusive at both ends but only applies when an end date is
     * given.
     */
    private static <T> Predicate createLocalDateCriteria(SearchDto.DateRelation dateRelation, String startDate,
            String endDate, Root<T> root, SingularAttribute<T, LocalDate> attribute, CriteriaBuilder cb,
            Predicate result) {
        if (Objects.nonNull(dateRelation) && StringUtils.isNotBlank(startDate)) {
            try {
                // `ISO_DATE` accepts text such as "yyyy-MM-dd", optionally followed by an offset.
                // `LocalDate.from` drops any offset.
                TemporalAccessor parsedExpiryAtDateStart = DateTimeFormatter.ISO_DATE.parse(startDate);
                LocalDate expiryAtDateStart = LocalDate.from(parsedExpiryAtDateStart);

                switch (dateRelation) {
                    case BEFORE -> result = cb.and(result, cb.lessThan(root.get(attribute), expiryAtDateStart));
                    case AFTER -> result = cb.and(result, cb.greaterThan(root.get(attribute), expiryAtDateStart));
                    case EQUALS -> result = cb.and(result, cb.equal(root.get(attribute), expiryAtDateStart));
                    case BETWEEN -> {
                        if (StringUtils.isNotBlank(endDate)) {
                            // The start bound is stored before the end date is parsed. If the end
                            // date fails to parse, the catch returns `result` with only the start
                            // bound applied.
                            result = cb.and(result, cb.greaterThanOrEqualTo(root.get(attribute), expiryAtDateStart));
                            TemporalAccessor parsedExpiryAtDateEnd = DateTimeFormatter.ISO_DATE.parse(endDate);
                            result = cb.and(result,
                                    cb.lessThanOrEqualTo(root.get(attribute), LocalDate.from(parsedExpiryAtDateEnd)));
                        }
                    }
                }
            } catch (DateTimeParseException e) {
                // Processing continues with the predicates built so far instead of failing the
                // whole query.
                log.warn("Failed to convert provided string to a LocalDate instance.", e);
            }
        }
        return result;
    }

}
