package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ExportUsersDto;
import com.soldetix.muse.idm.dto.ResponseDto;

import java.io.InputStream;

/**
 * Implementations return the export as stream content, or an error message in its place, inside a
 * ResponseDto.
 */
public interface UserExporterService {

    /**
     * Exports users on the specified format.
     *
     * @param exportUsersDto The DTO object encapsulating all necessary information to export accounts.
     * @return The response object that can contains the exported accounts or error message as of {@link ResponseDto}.
     */
    ResponseDto<InputStream> exportUsers(ExportUsersDto exportUsersDto);
}
