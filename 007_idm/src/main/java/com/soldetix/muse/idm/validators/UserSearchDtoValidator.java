/*
 * Checks the optional date bounds of a user search. The created and expiry bounds must parse as
 * ISO dates, while the last-login bounds must parse as ISO date-times. A blank bound is skipped as
 * no limit, each bound is checked on its own, and every failure uses date.invalid_iso_format on
 * that bound's field.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.dto.UserSearchDto;
import com.soldetix.muse.idm.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class UserSearchDtoValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return UserSearchDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        UserSearchDto userSeachDto = (UserSearchDto) target;
        // The creation bounds are parsed as plain dates.
        if (StringUtils.isNotBlank(userSeachDto.getCreatedAtDateStart())
                && !DateUtils.canParseIsoDate(userSeachDto.getCreatedAtDateStart())) {
            errors.rejectValue("createdAtDateStart", "date.invalid_iso_format");
        }

        if (StringUtils.isNotBlank(userSeachDto.getCreatedAtDateEnd())
                && !DateUtils.canParseIsoDate(userSeachDto.getCreatedAtDateEnd())) {
            errors.rejectValue("createdAtDateEnd", "date.invalid_iso_format");
        }

        // The expiry bounds are also parsed as plain dates.
        if (StringUtils.isNotBlank(userSeachDto.getExpiryAtDateStart())
                && !DateUtils.canParseIsoDate(userSeachDto.getExpiryAtDateStart())) {
            errors.rejectValue("expiryAtDateStart", "date.invalid_iso_format");
        }
        if (StringUtils.isNotBlank(userSeachDto.getExpiryAtDateEnd())
                && !DateUtils.canParseIsoDate(userSeachDto.getExpiryAtDateEnd())) {
            errors.rejectValue("expiryAtDateEnd", "date.invalid_iso_format");
        }
        // The last-login bounds use the date-time parser, so a date with no time part may fail
        // here even though it would pass for the bounds above.
        if (StringUtils.isNotBlank(userSeachDto.getLastLoginDateStart())
                && !DateUtils.canParseIsoDateTime(userSeachDto.getLastLoginDateStart())) {
            errors.rejectValue("lastLoginDateStart", "date.invalid_iso_format");
        }
        if (StringUtils.isNotBlank(userSeachDto.getLastLoginDateEnd())
                && !DateUtils.canParseIsoDateTime(userSeachDto.getLastLoginDateEnd())) {
            errors.rejectValue("lastLoginDateEnd", "date.invalid_iso_format");
        }

    }
}
