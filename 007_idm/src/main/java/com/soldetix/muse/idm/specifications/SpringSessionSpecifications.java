/*
 * Builds JPA Criteria specifications over stored SpringSession rows from a SessionSearchDto.
 * search starts from a principal-name search term and then narrows by session type: a row with a
 * principal name counts as a user session, and one without counts as anonymous. It next adds a
 * principal-name filter and ends with a date-window condition on the last access time. The date
 * rules match those used for login history, but this attribute holds epoch milliseconds, so day
 * bounds are turned into UTC millisecond values before comparison.
 */
package com.soldetix.muse.idm.specifications;

import com.soldetix.muse.idm.dto.SearchDto;
import com.soldetix.muse.idm.dto.SessionSearchDto;
import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.entity.SpringSession_;
import com.soldetix.muse.idm.utils.SQLUtils;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.jpa.domain.Specification;

public final class SpringSessionSpecifications {

	private static final Logger log = LogManager.getLogger(SpringSessionSpecifications.class);
	/**
	 * These are the accepted session-type values, compared ignoring case; any other non-blank type
	 * adds no condition.
	 */
	public static final String SESSION_TYPE_USER = "user";
	public static final String SESSION_TYPE_ANONYMOUS = "anonymous";

	public static Specification<SpringSession> search(final SessionSearchDto sessionSearchDto) {
		return (Specification<SpringSession> & Serializable) (root, query, cb) -> {
			Predicate result = getSearchTermPredicate(sessionSearchDto.getSearchTerm(), root, cb);
			final String sessionType = sessionSearchDto.getSessionType();
			if (StringUtils.isNotBlank(sessionType)) {
				if (sessionType.equalsIgnoreCase(SESSION_TYPE_USER)) {
					result = cb.and(result, cb.isNotNull(root.get(SpringSession_.principalName)));
				} else if (sessionType.equalsIgnoreCase(SESSION_TYPE_ANONYMOUS)) {
					result = cb.and(result, cb.isNull(root.get(SpringSession_.principalName)));
				}
			}
			final String principalName = sessionSearchDto.getPrincipalName();
			if (StringUtils.isNotBlank(principalName)) {
				final Predicate principalNamePredicate = getPrincipalNamePredicate(principalName, root, cb);
				result = cb.and(result, principalNamePredicate);
			}
			result = createLastAccessTimeCriteria(sessionSearchDto, root, cb, result);
			return result;
		};
	}

	private static Predicate getSearchTermPredicate(final String searchTerm, final Root<SpringSession> root,
													final CriteriaBuilder cb) {
		final Predicate result;
		if (StringUtils.isNotBlank(searchTerm)) {
			final Predicate principalNamePredicate = getPrincipalNamePredicate(searchTerm, root, cb);
			// cb.or with a single predicate is equivalent to that predicate alone. When both a
			// search term and a principal name are given, both LIKE conditions must match.
			result = cb.or(principalNamePredicate);
		} else {
			result = cb.and(new Predicate[0]);
		}
		return result;
	}

	private static Predicate getPrincipalNamePredicate(final String principalName, final Root<SpringSession> root,
													   final CriteriaBuilder cb) {
		// The pattern comes from SQLUtils, so principal names are matched with LIKE, not equality.
		final String likePattern = SQLUtils.getLikePattern(principalName);
		return cb.like(root.get(SpringSession_.principalName), likePattern);
	}

	private static Predicate createLastAccessTimeCriteria(final SessionSearchDto sessionSearchDto,
														  final Root<SpringSession> root, final CriteriaBuilder cb, Predicate result) {
		return createLastAccessTimeCriteria(sessionSearchDto.getLastAccessTimeRelation(), sessionSearchDto.getLastAccessTimeStart(),
				sessionSearchDto.getLastAccessTimeEnd(), root, SpringSession_.lastAccessTime, cb, result);
	}

	public static Predicate createLastAccessTimeCriteria(final SearchDto.DateRelation dateRelation, final String startDate,
														 final String endDate, final Root<SpringSession> root,
														 final SingularAttribute<SpringSession, Long> lastAccessTime, final CriteriaBuilder cb,
														 Predicate result) {
		if (Objects.nonNull(dateRelation) && StringUtils.isNotBlank(startDate)) {
			try {
				final DateTimeFormatter dateFormat = DateTimeFormatter.ISO_DATE;
				final TemporalAccessor parsedStartDate = dateFormat.parse(startDate);
				final LocalDate localDateStart = LocalDate.from(parsedStartDate);
				// Day bounds are read as UTC. The start is midnight UTC in epoch milliseconds, and
				// toEpochMilli truncates the end to the last whole millisecond, so end minus start
				// is 86,399,999.
				final long lastAccessTimeStart = localDateStart.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
				final long lastAccessTimeEnd = localDateStart.atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
				// BEFORE and AFTER both exclude the given day. EQUALS keeps only that day,
				// inclusively. BETWEEN spans from start-day midnight to the end day's last
				// millisecond, and adds nothing when the end date is blank.
				switch (dateRelation) {
					case BEFORE:
						result = cb.and(result, cb.lessThan(root.get(lastAccessTime), lastAccessTimeStart));
						break;
					case AFTER:
						result = cb.and(result, cb.greaterThan(root.get(lastAccessTime), lastAccessTimeEnd));
						break;
					case EQUALS:
						result = cb.and(result, cb.greaterThanOrEqualTo(root.get(lastAccessTime), lastAccessTimeStart));
						result = cb.and(result, cb.lessThanOrEqualTo(root.get(lastAccessTime), lastAccessTimeEnd));
						break;
					case BETWEEN:
						if (StringUtils.isNotBlank(endDate)) {
							final TemporalAccessor parsedEndDate = dateFormat.parse(endDate);
							// The end day is converted the same way, so BETWEEN includes
							// lastAccessTime values up to that day's final UTC millisecond.
							final long lastAccessTimeDateEnd = LocalDate.from(parsedEndDate).atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
							result = cb.and(result, cb.greaterThanOrEqualTo(root.get(lastAccessTime), lastAccessTimeStart));
							result = cb.and(result, cb.lessThanOrEqualTo(root.get(lastAccessTime), lastAccessTimeDateEnd));
						}
						break;
					default:
						break;
				}
			} catch (DateTimeParseException e) {
				// A date that fails to parse is logged, and result is returned without any date
				// condition.
				log.warn("Failed to convert provided string to LocalDateTime.", e);
			}
		}
		return result;
	}

	private SpringSessionSpecifications() {
		// Throwing stops instantiation of this static helper, even through reflection.
		throw new IllegalStateException();
	}
}
