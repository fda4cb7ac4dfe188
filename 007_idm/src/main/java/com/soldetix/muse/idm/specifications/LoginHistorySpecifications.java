/*
 * Builds JPA Criteria specifications that filter LoginHistory records from a
 * LoginHistorySearchDto. search composes a single predicate in three stages. First, a free-text
 * term is matched against user email, IP and user agent. Next, each filled-in field is ANDed on.
 * Last, a date-window condition on the last-login time is added. The date-window logic is public
 * and generic over the entity, so other specifications can apply the same BEFORE, AFTER, EQUALS
 * and BETWEEN rules to any LocalDateTime attribute.
 */
package com.soldetix.muse.idm.specifications;

import com.soldetix.muse.idm.dto.LoginHistorySearchDto;
import com.soldetix.muse.idm.dto.SearchDto;
import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistory_;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.entity.User_;
import com.soldetix.muse.idm.utils.SQLUtils;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Objects;
import java.util.UUID;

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

public final class LoginHistorySpecifications {

	private static final Logger log = LogManager.getLogger(LoginHistorySpecifications.class);

	public static Specification<LoginHistory> search(final LoginHistorySearchDto loginHistorySearchDto) {
		// The intersection cast makes the lambda Serializable as well as a Specification.
		return (Specification<LoginHistory> & Serializable) (root, query, cb) -> {
			// The search-term predicate is an always-true empty conjunction when no term is given,
			// so every later filter can simply be ANDed onto it.
			Predicate result = getSearchTermPredicate(loginHistorySearchDto.getSearchTerm(), root, cb);
			if (StringUtils.isNotBlank(loginHistorySearchDto.getUserId())) {
				try {
					// A malformed ID is logged and the user filter is skipped, so the query still
					// runs without that filter instead of failing.
					final UUID userId = UUID.fromString(loginHistorySearchDto.getUserId());
					final Join<LoginHistory, User> loginHistoryUserJoin = getUserLeftJoin(root);
					result = cb.and(result, cb.equal(loginHistoryUserJoin.get(User_.id), userId));
				} catch (IllegalArgumentException e) {
					log.error("Failed to convert provided user id to UUID: {}", loginHistorySearchDto.getUserId(), e);
				}
			}
			if (StringUtils.isNotBlank(loginHistorySearchDto.getUserEmail())) {
				// Email, IP and user agent are matched with LIKE patterns built by SQLUtils, not
				// by equality.
				final String email = SQLUtils.getLikePattern(loginHistorySearchDto.getUserEmail());
				final Predicate userEmailPredicate = getUserEmailPredicate(email, root, cb);
				result = cb.and(result, userEmailPredicate);
			}
			if (StringUtils.isNotBlank(loginHistorySearchDto.getIp())) {
				final String ip = SQLUtils.getLikePattern(loginHistorySearchDto.getIp());
				result = cb.and(result, cb.like(root.get(LoginHistory_.ip), ip));
			}
			if (StringUtils.isNotBlank(loginHistorySearchDto.getUserAgent())) {
				final String userAgent = SQLUtils.getLikePattern(loginHistorySearchDto.getUserAgent());
				result = cb.and(result, cb.like(root.get(LoginHistory_.userAgent), userAgent));
			}
			if (Objects.nonNull(loginHistorySearchDto.getStatus())) {
				result = cb.and(result, cb.equal(root.get(LoginHistory_.status), loginHistorySearchDto.getStatus()));
			}
			result = createLastLoginDateCriteria(loginHistorySearchDto, root, cb, result);
			return result;
		};
	}

	private static Predicate getSearchTermPredicate(final String searchTerm, final Root<LoginHistory> root,
													final CriteriaBuilder cb) {
		final Predicate result;
		// The term forms one OR group across email, IP and user agent, so a record matching any
		// one of them passes.
		if (StringUtils.isNotBlank(searchTerm)) {
			final String likePattern = SQLUtils.getLikePattern(searchTerm);
			final Predicate ipPredicate = cb.like(root.get(LoginHistory_.ip), likePattern);
			final Predicate userAgentPredicate = cb.like(root.get(LoginHistory_.userAgent), likePattern);
			final Predicate userEmailPredicate = getUserEmailPredicate(likePattern, root, cb);
			result = cb.or(userEmailPredicate, ipPredicate, userAgentPredicate);
		} else {
			// cb.and with no arguments is a conjunction that is always true, standing for "no
			// condition".
			result = cb.and(new Predicate[0]);
		}
		return result;
	}

	private static Predicate getUserEmailPredicate(final String userEmail, final Root<LoginHistory> root,
												   final CriteriaBuilder cb) {
		final Join<LoginHistory, User> loginHistoryUserJoin = getUserLeftJoin(root);
		return cb.like(loginHistoryUserJoin.get(User_.email), userEmail);
	}

	private static Join<LoginHistory, User> getUserLeftJoin(final Root<LoginHistory> root) {
		// A left join keeps login records that have no linked user, so in the OR search they can
		// still match on IP or user agent.
		return root.join(LoginHistory_.user, JoinType.LEFT);
	}

	private static Predicate createLastLoginDateCriteria(final LoginHistorySearchDto loginHistorySearchDto,
														 final Root<LoginHistory> root, final CriteriaBuilder cb,
														 Predicate result) {
		return createLastLoginCriteria(loginHistorySearchDto.getLastLoginDateRelation(), loginHistorySearchDto.getLastLoginDateStart(),
				loginHistorySearchDto.getLastLoginDateEnd(), root, LoginHistory_.lastLogin, cb, result);
	}

	public static <T> Predicate createLastLoginCriteria(final SearchDto.DateRelation dateRelation, final String startDate,
														final String endDate, final Root<T> root, final SingularAttribute<T, LocalDateTime> attribute,
														final CriteriaBuilder cb, Predicate result) {
		// Nothing is added unless both a relation and a start date are given; otherwise result is
		// returned exactly as passed in.
		if (Objects.nonNull(dateRelation) && StringUtils.isNotBlank(startDate)) {
			try {
				// ISO_DATE takes a date in yyyy-MM-dd form, optionally with an offset that
				// LocalDate.from then drops.
				final DateTimeFormatter dateFormat = DateTimeFormatter.ISO_DATE;
				final TemporalAccessor parsedStartDate = dateFormat.parse(startDate);
				final LocalDate localDateStart = LocalDate.from(parsedStartDate);
				// The start date expands to a whole-day window, from 00:00 up to
				// 23:59:59.999999999.
				final LocalDateTime lastLoginStart = localDateStart.atStartOfDay();
				final LocalDateTime lastLoginEnd = localDateStart.atTime(LocalTime.MAX);
				switch (dateRelation) {
					// BEFORE is strictly earlier than the start of the day and AFTER is strictly
					// later than its end, so times on the given day match neither relation.
					case BEFORE:
						result = cb.and(result, cb.lessThan(root.get(attribute), lastLoginStart));
						break;
					case AFTER:
						result = cb.and(result, cb.greaterThan(root.get(attribute), lastLoginEnd));
						break;
					case EQUALS:
						// EQUALS keeps any time within the given day, with both bounds inclusive.
						result = cb.and(result, cb.greaterThanOrEqualTo(root.get(attribute), lastLoginStart));
						result = cb.and(result, cb.lessThanOrEqualTo(root.get(attribute), lastLoginEnd));
						break;
					case BETWEEN:
						// BETWEEN runs from the start of the start day to the last instant of the
						// end day; with a blank end date it adds no condition at all.
						if (StringUtils.isNotBlank(endDate)) {
							final TemporalAccessor parsedEndDate = dateFormat.parse(endDate);
							final LocalDateTime lastLoginDateEnd = LocalDate.from(parsedEndDate).atTime(LocalTime.MAX);
							result = cb.and(result, cb.greaterThanOrEqualTo(root.get(attribute), lastLoginStart));
							result = cb.and(result, cb.lessThanOrEqualTo(root.get(attribute), lastLoginDateEnd));
						}
						break;
					default:
						break;
				}
			} catch (DateTimeParseException e) {
				// A start or end date that fails to parse is logged and its condition is left out.
				// The end date is parsed before either BETWEEN bound is added, so a bad end date
				// adds neither bound.
				log.warn("Failed to convert provided string to LocalDateTime.", e);
			}
		}
		return result;
	}

	private LoginHistorySpecifications() {
		// Throwing stops instantiation of this static helper, even through reflection.
		throw new IllegalStateException();
	}
}
