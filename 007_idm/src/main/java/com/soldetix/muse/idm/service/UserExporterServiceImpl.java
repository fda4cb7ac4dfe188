/*
 * Looks up the users to export and converts them with the format named in the request, wrapping
 * the outcome in a ResponseDto. The conversion itself belongs to the format object. This class
 * only picks the users, logs their count and maps a missing result to a localised error message.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ExportUsersDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserExporterServiceImpl implements UserExporterService {

    private static final Logger log = LogManager.getLogger(UserExporterServiceImpl.class);

    private final UserService userService;
    private final InternationalizationUtils internationalizationUtils;

    public UserExporterServiceImpl(UserService userService, InternationalizationUtils internationalizationUtils) {
        this.userService = userService;
        this.internationalizationUtils = internationalizationUtils;
    }

    @Override
    public ResponseDto<InputStream> exportUsers(ExportUsersDto exportUsersDto) {
        ResponseDto<InputStream> responseDto = new ResponseDto<>();
        // The second argument is true when the request carries no ids, whether the list is null or
        // empty.
        List<User> users = userService.getUsers(exportUsersDto.getIds(), CollectionUtils.isEmpty(exportUsersDto.getIds()));

        log.info("There were found {} user accounts to be exported using {} format.", users.size(), exportUsersDto.getFormat());
        // When no users are found, the response carries neither content nor an error message.
        if (CollectionUtils.isNotEmpty(users)) {
            InputStream result = null;
            try {
                result = exportUsersDto.getFormat().convert(users);
            } catch (JsonProcessingException e) {
                log.error("Failed to export users.", e);
            }

            // A null result covers both a caught JSON error and a converter that returned null,
            // such as the CSV converter on failure.
            if (Objects.isNull(result)) {
                responseDto.addErrorMessage(internationalizationUtils.getMessage("export.failed"));
            } else {
                responseDto.addContent(result);
            }
        }
        return responseDto;
    }
}
