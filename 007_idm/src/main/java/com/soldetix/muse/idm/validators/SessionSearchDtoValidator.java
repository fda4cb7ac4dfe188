/*
 * Checks the optional last-access-time bounds of a session search, accepting each bound only if it
 * is blank or parses as an ISO date. Each bound is checked on its own, and any rejection uses
 * date.invalid_iso_format.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.dto.SessionSearchDto;
import com.soldetix.muse.idm.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class SessionSearchDtoValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return SessionSearchDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        SessionSearchDto sessionSearchDto = (SessionSearchDto) target;
        // A blank bound means no limit and is not parsed.
        if (StringUtils.isNotBlank(sessionSearchDto.getLastAccessTimeStart())
                && !DateUtils.canParseIsoDate(sessionSearchDto.getLastAccessTimeStart())) {
            errors.rejectValue("lastAccessTimeStart", "date.invalid_iso_format");
        }

        // The end bound is checked independently and is not compared with the start.
        if (StringUtils.isNotBlank(sessionSearchDto.getLastAccessTimeEnd())
                && !DateUtils.canParseIsoDate(sessionSearchDto.getLastAccessTimeEnd())) {
            errors.rejectValue("lastAccessTimeEnd", "date.invalid_iso_format");
        }
    }
}
