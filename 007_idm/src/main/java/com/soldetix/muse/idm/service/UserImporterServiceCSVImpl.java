package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ImportUsersDto;
import com.soldetix.muse.idm.dto.ImportUsersReportDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.utils.EmailUtils;
import com.soldetix.muse.idm.utils.RandomUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** Provides services and functions for user account management. */
@Service
@Transactional
public class UserImporterServiceCSVImpl implements UserImporterServiceCSV {

    private static final Logger log = LogManager.getLogger(UserImporterServiceCSVImpl.class);

    private UserService userService;
    private RoleService roleService;
    private TokenService tokenService;
    private InternationalizationUtils internationalizationUtils;
    private UserEmailNotificationService userEmailNotificationService;
    private EncoderUtils encoderUtils;
    private PostProcessorUserImporterService postProcessorUserImporterService;

    @Override
    public ResponseDto<ImportUsersReportDto> importUsersFromCSV(HttpServletRequest request, ImportUsersDto importUsersDto) {
        // The report is filled in record by record as the loop runs. The same object is returned
        // in every outcome, including early errors, so statuses gathered before a failure stay
        // visible.
        ImportUsersReportDto importUsersReportDto = new ImportUsersReportDto();
        ResponseDto<ImportUsersReportDto> responseDto = new ResponseDto<>(importUsersReportDto);
        MultipartFile csvFile = importUsersDto.getCsvFile();
        // A missing or zero-length upload ends the import at once with an error message and an
        // empty report.
        if (Objects.isNull(csvFile) || csvFile.isEmpty()) {
            log.warn("Provided CSV file with users is null or empty.");
            responseDto.addErrorMessage(internationalizationUtils.getMessage("import.file_empty_or_null"));
            return responseDto;
        }
        // The CSV document is read as UTF-8.
        // We are buffering the input stream to reduce the I/O operations for better performance.
        try (InputStream csvInputStream = new BufferedInputStream(csvFile.getInputStream())) {
            // The first record is consumed as the header and not imported. Columns are then looked
            // up by the names from the shared format builder, so the uploaded header must use
            // those names.
            CSVFormat csvFormat = UserImporterServiceCSV.getCsvFormatBuilder().setSkipHeaderRecord(true).build();
            // Builds a parser to parse the CSV file content based on the provided format
            Iterable<CSVRecord> csvRecords = CSVParser.parse(csvInputStream, StandardCharsets.UTF_8, csvFormat);
            // The list of contents extracted from the CSV file, it can be a list of users to be saved or deleted.
            // Note: We use initial capacity to avoid multiple small array allocations and copies.
            // We use 1024 as initial capacity to avoid multiple small array allocations and copies in case of many records.
            List<User> usersToBeSaved = new ArrayList<>(1024);
            List<User> usersToBeDeleted = new ArrayList<>(1024);
            // The roles assigned to newly created users
            Set<Role> userRole = roleService.getUserRoleAsSet();
            // Avoid duplicate users
            Set<String> userEmails = new HashSet<>(1024); // Used to avoid duplicate emails
            // used when new users are created and notified about the new account
            List<EmailRequestDto> emails = new ArrayList<>(1024);
            // Iterate the records of the CSV
            for (CSVRecord csvRecord : csvRecords) {
                long recordNumber = csvRecord.getRecordNumber();
                // email attribute
                String email = csvRecord.get(UsersCSVHeader.EMAIL);
                // check the email address
                if (EmailUtils.isSyntacticallyInvalid(email)) {
                    importUsersReportDto.addInvalidStatus(email);
                    String errorMessage = internationalizationUtils.getMessage("import.email_not_found", Long.valueOf(recordNumber));
                    log.error(errorMessage);
                    continue;
                }
                // full name attribute
                String fullName = csvRecord.get(UsersCSVHeader.FULLNAME);
                // A blank full name rejects the record before duplicate detection, so this email
                // is not reserved. A later row with the same address can still be imported.
                if (StringUtils.isBlank(fullName)) {
                    importUsersReportDto.addInvalidStatus(email);
                    String errorMessage = internationalizationUtils.getMessage("import.fullname_not_found", Long.valueOf(recordNumber));
                    log.error(errorMessage);
                    continue;
                }
                // avoid duplicate emails
                email = email.toLowerCase(Locale.ROOT).trim();
                // Set.add returns false for an address already seen, so the first valid row wins.
                // Every later row with that address is only reported as a duplicate.
                if (!userEmails.add(email)) { // The user already in the list
                    importUsersReportDto.addDuplicatedStatus(email);
                    String warningMessage = internationalizationUtils.getMessage("import.duplicate_email", email);
                    log.warn(warningMessage);
                    continue;
                }
                // The update user flag helps to decide if we handle account update or creation
                boolean isUpdateUser = false;
                User user = userService.findByEmail(email);
                if (Objects.isNull(user)) {
                    user = new User(email);
                } else {
                    if (importUsersDto.isSkipExistingUsers()) {
                        // The user should be skipped because it already exists
                        importUsersReportDto.addSkippedStatus(email);
                        String warningMessage = internationalizationUtils.getMessage("import.user_skipped", email);
                        log.warn(warningMessage);
                        continue;
                    }
                    isUpdateUser = true;
                }
                // Handle the case where we imported the file to delete the users
                if (importUsersDto.isDeleteImportedUsers()) {
                    // only users that were already in the database should be deleted
                    if (isUpdateUser) {
                        importUsersReportDto.addDeletedStatus(email);
                        usersToBeDeleted.add(user);
                    }
                    continue;
                }
                // Since we are creating or updating the user, we continue with the update process.
                // Set the full name of a new user now; an existing user is changed only once the record is valid
                if (!isUpdateUser) {
                    user.setFullname(fullName);
                }
                // If is an insert, we need to set a password, roles and notify the user about the account creation
                if (!isUpdateUser) {
                    // Check if the user has submitted a password
                    String password = importUsersDto.getPassword();
                    // When we don't overwrite the password and have password attribute set,
                    // we set the password from the corresponding from the CSV file.
                    if (!importUsersDto.isOverwritePassword() && csvRecord.isSet(UsersCSVHeader.PASSWORD.name())) {
                        // password attribute
                        password = csvRecord.get(UsersCSVHeader.PASSWORD);
                    }
                    // If the password is blank, we generate a random password to avoid any security risk
                    if (StringUtils.isBlank(password)) {
                        password = RandomUtils.generateRandomPassword();
                    }
                    // set the password
                    user.encodeAndSetPassword(encoderUtils, password);
                    // add the user role
                    user.setRoles(userRole);
                    Token token = tokenService.getRegisteredToken(user);
                    user.setToken(token);
                    // add the user to receive the eMail with the generated password
                    if (importUsersDto.isNotifyUser()) {
                        Map<String, Object> context = userEmailNotificationService.buildEmailContext(user, request);
                        context.put("generatedPassword", password);
                        emails.add(new EmailRequestDto(email, context));
                    }
                }
                // The expiration date to set for the user
                LocalDate expiryDate = importUsersDto.getExpiryDate();
                // When we don't overwrite the expiry date and have `expiryDate` attribute set,
                // we set the expiration date of the user from the corresponding attribute of the CSV file.
                if (!importUsersDto.isOverwriteExpiryDate() && csvRecord.isSet(UsersCSVHeader.EXPIRY_AT.name())) {
                    // the expiry date of the user (optional)
                    String expiryAtString = csvRecord.get(UsersCSVHeader.EXPIRY_AT);
                    // ISO_DATE takes yyyy-MM-dd and also accepts a trailing offset such as +01:00.
                    try { // parse the expiry date given in the CSV file
                        expiryDate = LocalDate.parse(expiryAtString, DateTimeFormatter.ISO_DATE);
                    } catch (DateTimeParseException e) {
                        importUsersReportDto.addInvalidStatus(email);
                        String errorMessage = internationalizationUtils.getMessage("import.expiry_date.invalid_format", expiryAtString, email);
                        log.error(errorMessage, e);
                        // When invalid entries are not skipped, the record goes on with the bulk
                        // expiry date. Its email then appears in the report both as invalid and as
                        // imported or updated.
                        if (importUsersDto.isSkipInvalidEntries()) {
                            continue;
                        }
                    }
                }
                // The user status to set for the user
                Status status = importUsersDto.getStatus();
                // When we don't overwrite the status and have `status` attribute set,
                // we set the status from the corresponding attribute of the CSV file.
                if (!importUsersDto.isOverwriteStatus() && csvRecord.isSet(UsersCSVHeader.STATUS.name())) {
                    // the status of the user (optional)
                    String statusString = csvRecord.get(UsersCSVHeader.STATUS);
                    // Enum valueOf matches constant names exactly, hence the upper-casing:
                    // "active" becomes "ACTIVE". An unknown name throws IllegalArgumentException,
                    // and a null value throws NullPointerException. Both are handled like a bad
                    // date.
                    try {
                        String statusUpperCase = statusString.toUpperCase(Locale.ROOT);
                        status = Status.valueOf(statusUpperCase);
                    } catch (NullPointerException | IllegalArgumentException e) {
                        importUsersReportDto.addInvalidStatus(email);
                        String errorMessage = internationalizationUtils.getMessage("import.invalid_user_status", statusString, email);
                        log.error(errorMessage, e);
                        if (importUsersDto.isSkipInvalidEntries()) {
                            continue;
                        }
                    }
                }
                // The requires password update flag helps to decide if the user should reset their password
                if (importUsersDto.isRequiresPasswordUpdateAtFirstLogin()) {
                    status = Status.REQUIRES_PASSWORD_UPDATE;
                }
                user.setFullname(fullName);
                user.setExpiryAt(expiryDate);
                user.setStatus(status);
                // set the enabled attribute
                boolean enabled = getEnabled(importUsersDto, csvRecord);
                user.setEnabled(enabled);
                // set the affiliation attribute
                String affiliation = getAffiliation(importUsersDto, csvRecord);
                user.setAffiliation(affiliation);
                // set the locked attribute
                boolean locked = getLocked(importUsersDto, csvRecord);
                user.setLocked(locked);
                // Update the status report
                if (isUpdateUser) {
                    importUsersReportDto.addUpdatedStatus(email);
                } else {
                    importUsersReportDto.addImportedStatus(email);
                }
                // Post-process the imported user entry.
                postProcessorUserImporterService.postProcess(user);
                // save or update the user
                usersToBeSaved.add(user);
            }
            // Process the result of the import depending on the action to perform on the users.
            processImportedUsers(importUsersDto, usersToBeSaved, usersToBeDeleted, emails, responseDto);
        } catch (Exception e) {
            String errorMessage = internationalizationUtils.getMessage("import.failed_to_read_file", e.getMessage());
            log.error(errorMessage, e);
            responseDto.addErrorMessage(errorMessage);
        }
        return responseDto;
    }

    /**
     * Helper function that decides the value of `enabled` attribute for a user based on bulk operation flags and CSV record.
     *
     * @param importUsersDto Bulk operation flags or scalar values
     * @param csvRecord      The attributes of the record in the CSV file. The `enabled` attribute is an optional parameter.
     * @return The value of `enabled` to be used for this user.
     */
    private boolean getEnabled(ImportUsersDto importUsersDto, CSVRecord csvRecord) {
        boolean enabled = importUsersDto.isEnabled();
        // When we don't overwrite the `enabled` attribute and have `enabled` attribute set,
        // we set the value from the corresponding `enabled` attribute of the CSV file.
        if (!importUsersDto.isOverwriteEnabled() && csvRecord.isSet(UsersCSVHeader.ENABLED.name())) {
            // Any value other than a case-insensitive "true" gives false, with no error reported.
            enabled = Boolean.parseBoolean(csvRecord.get(UsersCSVHeader.ENABLED));
        }
        return enabled;
    }

    /**
     * Helper function that decides the value of `affiliation` attribute for a user based on bulk operation flags and CSV record.
     *
     * @param importUsersDto Bulk operation flags or scalar values
     * @param csvRecord      The attributes of the record in the CSV file. The `affiliation` attribute is an optional parameter.
     * @return The value of `affiliation` to be used for this user.
     */
    private String getAffiliation(ImportUsersDto importUsersDto, CSVRecord csvRecord) {
        String affiliation = importUsersDto.getAffiliation();
        // When we don't overwrite the `affiliation` attribute and have `affiliation` attribute set,
        // we set the value from the corresponding `affiliation` attribute of the CSV file.
        if (!importUsersDto.isOverwriteAffiliation() && csvRecord.isSet(UsersCSVHeader.AFFILIATION.name())) {
            // An empty CSV cell is used as it is and replaces the bulk affiliation.
            affiliation = csvRecord.get(UsersCSVHeader.AFFILIATION);
        }
        return affiliation;
    }

    /**
     * Helper function that decides the value of `locked` attribute for a user based on bulk operation flags and CSV record.
     *
     * @param importUsersDto Bulk operation flags or scalar values
     * @param csvRecord      The attributes of the record in the CSV file. The `locked` attribute is an optional parameter.
     * @return The value of `locked` to be used for this user.
     */
    private boolean getLocked(ImportUsersDto importUsersDto, CSVRecord csvRecord) {
        boolean locked = importUsersDto.isLocked();
        // When we don't overwrite the `locked` attribute and have `locked` attribute set,
        // we set the value from the corresponding `locked` attribute of the CSV file.
        if (!importUsersDto.isOverwriteLocked() && csvRecord.isSet(UsersCSVHeader.LOCKED.name())) {
            // Any value other than a case-insensitive "true" gives false, with no error reported.
            locked = Boolean.parseBoolean(csvRecord.get(UsersCSVHeader.LOCKED));
        }
        return locked;
    }

    /**
     * Perform the user import operation based on the action we have to perform on the user accounts.
     *
     * @param importUsersDto   The parameters that guide the import operation.
     * @param usersToBeSaved   The list of users to be saved.
     * @param usersToBeDeleted The list of users to be deleted.
     * @param emails           The list of emails to be sent to the users that are imported. The email is sent only if the user is new.
     * @param responseDto      The response object that will be returned to the user.
     */
    /* package private */ void processImportedUsers(ImportUsersDto importUsersDto, List<User> usersToBeSaved,
                List<User> usersToBeDeleted, List<EmailRequestDto> emails, ResponseDto<ImportUsersReportDto> responseDto) {
        try {
            // In delete mode the save list is always empty, because the loop continues before
            // queuing. Only the deletion branch can act.
            if (importUsersDto.isDeleteImportedUsers()) { // The user receives only the option to delete the users
                if (CollectionUtils.isNotEmpty(usersToBeDeleted)) {
                    userService.deleteAll(usersToBeDeleted);
                    responseDto.addSuccessMessage(internationalizationUtils.getMessage(
                            "bulk_operation.users_successfully_deleted", Integer.valueOf(usersToBeDeleted.size())));
                } else {
                    responseDto.addWarningMessage(internationalizationUtils.getMessage("import.no_user_deleted"));
                }

            } else if (CollectionUtils.isEmpty(usersToBeSaved)) { // there is nothing to save
                responseDto.addWarningMessage(internationalizationUtils.getMessage("import.no_user_found"));
            } else { // save the users
                // The success count comes from what saveAll returns, not from the size of the
                // queued list.
                List<User> savedUsers = userService.saveAll(usersToBeSaved);
                responseDto.addSuccessMessage(internationalizationUtils.getMessage("users.successfully_imported", Integer.valueOf(savedUsers.size())));
            }
            // Emails go out only after saving succeeds. If saveAll throws, the catch below skips
            // them. In delete mode this list is always empty.
            if (CollectionUtils.isNotEmpty(emails)) {
                userEmailNotificationService.sendBulkEmail(emails,
                        "email_subject.accountCreatedByAdmin", "newAccountCreatedByAdmin.ftl");
            }
        } catch (Exception e) {
            String errorMessage = internationalizationUtils.getMessage("import.failed_to_save", e.getMessage());
            log.error(errorMessage);
            responseDto.addErrorMessage(errorMessage);
        }
    }

    @Override
    @SneakyThrows
    public byte[] getCsvHeader() {
        StringWriter stringWriter = new StringWriter();
        // Uses the same shared format as parsing, so the downloadable template has the columns the
        // import looks up.
        UserImporterServiceCSV.getCsvFormatBuilder().build().print(stringWriter);
        // Encoded as UTF-8, the charset the import uses to read uploads.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    public UserImporterServiceCSVImpl(UserService userService,
                                      RoleService roleService,
                                      TokenService tokenService,
                                      InternationalizationUtils internationalizationUtils,
                                      UserEmailNotificationService userEmailNotificationService,
                                      EncoderUtils encoderUtils,
                                      PostProcessorUserImporterService postProcessorUserImporterService) {
        this.userService = userService;
        this.roleService = roleService;
        this.tokenService = tokenService;
        this.internationalizationUtils = internationalizationUtils;
        this.userEmailNotificationService = userEmailNotificationService;
        this.encoderUtils = encoderUtils;
        this.postProcessorUserImporterService = postProcessorUserImporterService;
    }
}
