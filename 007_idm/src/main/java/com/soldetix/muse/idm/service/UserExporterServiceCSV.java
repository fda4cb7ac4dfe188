/*
 * Turns a list of users into a CSV file held in memory and hands it back as a UTF-8 input stream.
 * convertToCSV writes one record per user through printUserRecordEntry, which formats the expiry
 * date and joins role names through getRolesAsString. The CSV format, header included, comes from
 * the same builder that the importer interface exposes.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.User;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserExporterServiceCSV {
    private static final Logger log = LogManager.getLogger(UserExporterServiceCSV.class);

    /**
     * Returns null both for a null or empty list and when writing fails, so a caller cannot tell
     * these cases apart from the result alone.
     */
    public static InputStream convertToCSV(List<User> users) {
        if (CollectionUtils.isEmpty(users)) {
            return null;
        }

        InputStream inputStream = null;
        try (StringWriter writer = new StringWriter();
             CSVPrinter csvPrinter = new CSVPrinter(writer, UserImporterServiceCSV.getCsvFormatBuilder().setHeader(UsersCSVHeader.class).build())) {
            for (User user : users) {
                // A row that fails aborts the whole export, which then returns null.
                printUserRecordEntry(csvPrinter, user);
            }

            // Flushing pushes any output the printer still buffers into the StringWriter before
            // its text is read.
            csvPrinter.flush();
            inputStream = new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Failed to generate the CSV.", e);
        }
        return inputStream;
    }

    static void printUserRecordEntry(CSVPrinter csvPrinter, User user) {
        try {
            String roleString = getRolesAsString(user);
            // A null expiry is written as an empty value.
            String expiryDate = user.getExpiryAt() == null ? "" : DateTimeFormatter.ISO_DATE.format(user.getExpiryAt());
            // Values must stay in the order of the header's columns, and the third column is
            // always written empty. For roles ADMIN and USER, the last column reads ADMIN;USER.
            csvPrinter.printRecord(user.getEmail(), user.getFullname(), "", user.getAffiliation(), user.getStatus(), user.isEnabled(), user.isLocked(), expiryDate, roleString);
        } catch (Exception e) {
            log.error("Failed to export {} user as CSV.", user.getEmail(), e);
            throw new IllegalStateException("Failed to export user as CSV.", e);
        }
    }

    static String getRolesAsString(User user) {
        return user.getRoles().stream().map(Role::getName).collect(Collectors.joining(";"));
    }

    /**
     * The class holds only static helpers, and the throwing constructor stops any instance from
     * being made.
     */
    private UserExporterServiceCSV() {
        throw new IllegalStateException();
    }
}
