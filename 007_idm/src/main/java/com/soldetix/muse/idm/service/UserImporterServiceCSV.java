package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ImportUsersDto;
import com.soldetix.muse.idm.dto.ImportUsersReportDto;
import com.soldetix.muse.idm.dto.ResponseDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.csv.CSVFormat;

public interface UserImporterServiceCSV {

    /**
     * Imports a list of user accounts from a CSV file.
     *
     * @param request           The client request on which the action triggered.
     * @param importUsersCsvDto The DTO object encapsulating all necessary information to be imported, including the file itself.
     * @return The response object encapsulating the report as of {@link ImportUsersReportDto} if the process was successful,
     * or an error message if an exception was thrown while trying to import the CSV file received.
     */
    ResponseDto<ImportUsersReportDto> importUsersFromCSV(HttpServletRequest request, ImportUsersDto importUsersCsvDto);

    byte[] getCsvHeader();

    /**
     * ORACLE format with column names taken from UsersCSVHeader. The exporter uses it too, so both
     * sides agree on columns and quoting.
     */
    static CSVFormat.Builder getCsvFormatBuilder() {
        return CSVFormat.ORACLE.builder().setHeader(UsersCSVHeader.class);
    }
}
