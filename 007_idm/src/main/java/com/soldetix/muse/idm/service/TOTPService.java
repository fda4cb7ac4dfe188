package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.dto.TOTPDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.TOTPBackupCode;
import com.soldetix.muse.idm.entity.TOTPStates;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;
import com.soldetix.muse.idm.repository.TOTPBackupCodeRepository;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.utils.TOTPUtils;
import com.soldetix.muse.idm.utils.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Base32;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles per-user TOTP: checking login codes, storing the encrypted secret, issuing single-use
 * backup codes and admin resets. Each public method runs inside a Spring transaction.
 */
@Service
@Transactional
public class TOTPService {

    private static final Logger log = LogManager.getLogger(TOTPService.class);

    /**
     * The number of TOTP backup codes to generate.
     */
    private static final int BACKUP_CODES_NO = 10;

    /**
     * The random source used for generating TOTP backup codes.
     */
    private static final SecureRandom BACKUP_CODES_RANDOM = new SecureRandom();

    /**
     * The used {@link UserService}.
     */
    private final UserService userService;

    /**
     * The used {@link TOTPBackupCodeRepository}.
     */
    private final TOTPBackupCodeRepository totpBackupRepository;

    /**
     * The used {@link PersistentLoginsRepository}.
     */
    private final PersistentLoginsRepository persistentLoginsRepository;

    /**
     * The used {@link TOTPPasswordEncoder}.
     */
    private final TOTPPasswordEncoder totpPasswordEncoder;

    /**
     * The used {@link InternationalizationUtils}.
     */
    private final InternationalizationUtils internationalizationUtils;

    /**
     * The used {@link UserEmailNotificationService}.
     */
    private final UserEmailNotificationService userEmailNotificationService;

    /**
     * The used {@link ApplicationSettingsService}.
     */
    private final ApplicationSettingsService applicationSettingsService;

    /**
     * The used {@link EncoderUtils}.
     */
    private final EncoderUtils encoderUtils;

    /**
     * Validate the TOTP secret or the TOTP backup codes of the authenticated user
     * against the TOTP authentication code or backup code that was entered by the user.
     *
     * @param request                  the HTTP request object
     * @param authenticatedUser        the authenticated user
     * @param authenticationCodeOrCode the TOTP authentication code/backup code to check against
     * @param useBackupCode            indicate whether the TOTP backup codes are used for user authentication
     * @throws Exception if the provided TOTP details are invalid
     */
    public void validateTOTPDetails(HttpServletRequest request, User authenticatedUser, String authenticationCodeOrCode, boolean useBackupCode) throws Exception {
        // Blank input is rejected before any lookup or decryption, with the same message that a
        // wrong code gets.
        if (StringUtils.isBlank(authenticationCodeOrCode)) {
            if (useBackupCode) {
                log.error("The TOTP backup code is missing.");
                throw new Exception(internationalizationUtils.getMessage("totp.invalid_backup_code"));
            } else {
                log.error("The TOTP authentication code is missing.");
                throw new Exception(internationalizationUtils.getMessage("totp.invalid_authentication_code"));
            }
        }
        String userName = authenticatedUser.getEmail();
        if (useBackupCode) {
            // The stored codes are compared in encrypted form, so this lookup only matches if
            // encrypt returns the same output every time for the same input.
            TOTPBackupCode totpBackupCode = getTOTPBackupCode(authenticatedUser, totpPasswordEncoder.encrypt(authenticationCodeOrCode));
            // A matched code is deleted at once, so each backup code works for one login only.
            if (totpBackupCode == null) {
                log.error("The TOTP backup code received for " + userName + " is invalid.");
                throw new Exception(internationalizationUtils.getMessage("totp.invalid_backup_code"));
            } else {
                // Remove the TOTP backup code from the database after it was successfully checked.
                totpBackupRepository.delete(totpBackupCode);
            }
        } else {
            String totpSecret = authenticatedUser.getTotpSecret();
            // A blank secret means no authenticator was ever confirmed for this user, or an admin
            // reset cleared it.
            if (!StringUtils.isNotBlank(totpSecret)) {
                log.error("The " + userName + " does not have an associated TOTP secret.");
                throw new Exception(internationalizationUtils.getMessage("totp.invalid_secret_key"));
            }
            // The secret is stored encrypted and must be decrypted before Totp can derive codes
            // from it.
            Totp totp = new Totp(totpPasswordEncoder.decrypt(totpSecret));
            // Only the plain space character is stripped; tabs and other whitespace stay in the
            // code.
            String verificationCode = authenticationCodeOrCode;
            // Remove any white spaces from the received TOTP authentication code.
            verificationCode = verificationCode.replaceAll(" ", "");
            // The check short-circuits, so verify only runs on input that passes isValidLong.
            // Codes depend on the current time, so a skewed server or device clock makes valid
            // codes fail.
            if (!TOTPUtils.isValidLong(verificationCode) || !totp.verify(verificationCode)) {
                log.error("The TOTP authentication code received for " + userName + " is invalid. Make sure the system clock is synchronized.");
                throw new Exception(internationalizationUtils.getMessage("totp.invalid_authentication_code"));
            }
        }
        log.info("The {} user was successfully logged in using TOTP authentication.", userName);
    }

    /**
     * Change the TOTP authentication state to {@code true} or {@code false} for the given user account.
     *
     * @param email the user email
     * @param state indicates whether TOTP authentication will be enabled (true) or disabled (false)
     * @return a response containing the result of user account TOTP state update
     */
    public ResponseDto<Object> enableTOTP(String email, boolean state) {
        ResponseDto<Object> responseDto = new ResponseDto<>();
        // While TOTP is enforced, the user's flag is left unchanged and only a warning is
        // returned.
        if (applicationSettingsService.isTotpEnforced()) {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("totp.is_enforced"));
            log.info("The TOTP authentication is enforced.");
        } else {
            User user = userService.findByEmail(email);
            // An unknown email returns a response with no message at all.
            if (user != null) {
                user.setTotpEnabled(state);
                userService.save(user);
                if (state) {
                    // Remove any persistent token from the database if the TOTP authentication is enabled.
                    persistentLoginsRepository.deleteByUsername(email);
                }
                responseDto.addSuccessMessage(internationalizationUtils.getMessage("totp.successfully_updated"));
                log.info("The TOTP authentication for " + email + " was " + ((state) ? "enabled" : "disabled") + ".");
            }
        }
        return responseDto;
    }

    /**
     * Get the current TOTP authentication code for the given user account.
     *
     * @param email the user email
     * @return the current TOTP authentication code
     */
    public TOTPDto getTOTPPassword(String email) {
        User user = userService.findByEmail(email);
        TOTPDto totpDTO = new TOTPDto();
        // The DTO's password stays unset when the user is unknown, has TOTP disabled, or has no
        // secret.
        if (user != null && user.isTotpEnabled()) {
            String totpSecret = user.getTotpSecret();
            if (!StringUtils.isBlank(totpSecret)) {
                String decryptedSecret = totpPasswordEncoder.decrypt(totpSecret);
                Totp totp = new Totp(decryptedSecret);
                String password = totp.now();
                totpDTO.setPassword(password);
                log.debug("The TOTP authentication code for " + email + " was generated.");
            } else {
                log.error("The " + email + " does not have an associated TOTP secret.");
            }
        }
        return totpDTO;
    }

    /**
     * Export the TOTP backup codes of the user with the given email as text.
     *
     * @param email the user email
     * @return a response containing the result of exporting the TOTP backup codes
     */
    public ResponseDto<InputStream> exportBackupCodes(String email) {
        log.info("Start exporting the TOTP backup codes for {} user.", email);
        ResponseDto<InputStream> responseDto = new ResponseDto<>();
        User user = userService.findByEmail(email);
        // The codes are decrypted for output, so the export shows the same plain codes that were
        // handed out at generation.
        final List<TOTPBackupCode> backupCodes = totpBackupRepository.findByUser(user);
        log.info("There were found {} TOTP backup codes to be exported using {} format.", backupCodes.size(), "txt");
        // With no stored codes the response carries neither content nor an error message.
        if (CollectionUtils.isNotEmpty(backupCodes)) {
            InputStream result = null;
            // One code per line with no trailing newline, e.g. three codes give "a\nb\nc".
            StringJoiner sj = new StringJoiner("\n");
            for (TOTPBackupCode backupCode : backupCodes) {
                sj.add(totpPasswordEncoder.decrypt(backupCode.getCode()));
            }
            // getBytes uses the platform charset; codes made by backupCodes are ASCII letters and
            // digits, so their bytes are the same in any ASCII-compatible charset.
            result = new ByteArrayInputStream(sj.toString().getBytes());
            if (Objects.isNull(result)) {
                responseDto.addErrorMessage(internationalizationUtils.getMessage("export.failed"));
            } else {
                responseDto.addContent(result);
                log.info("The TOTP backup codes was successfully exported for {} user.", email);
            }
        }
        return responseDto;
    }

    /**
     * Generate new TOTP backup codes for the user with given email.
     *
     * @param email the user email
     * @return the list of generated TOTP backup codes
     */
    public List<String> backupCodes(String email) {
        User user = userService.findByEmail(email);
        List<String> backupCodes = new ArrayList<>();
        // Unknown users or users without TOTP get an empty list, and their existing codes are
        // kept.
        if (user != null && user.isTotpEnabled()) {
            // First delete any previous TOTP backup codes.
            totpBackupRepository.deleteAll(totpBackupRepository.findByUser(user));
            // The old codes were deleted above, so after this call only the new set of codes is
            // valid.
            log.info("Start generating TOTP backup codes for {} user.", email);
            for (int i = 0; i < BACKUP_CODES_NO; i++) {
                // 8 characters, each an ASCII letter or digit, drawn from SecureRandom.
                String code = RandomStringUtils.random(8, 0, 0, true, true, null, BACKUP_CODES_RANDOM);
                // The plain code is returned to the caller here; only the encrypted form is
                // stored.
                backupCodes.add(code);
                TOTPBackupCode backupCode = new TOTPBackupCode();
                backupCode.setCode(totpPasswordEncoder.encrypt(code));
                backupCode.setUser(user);
                totpBackupRepository.save(backupCode);
            }
            log.info("The TOTP backup codes was successfully generated for {} user.", email);
        }
        return backupCodes;
    }

    /**
     * Generate a new Base32-encoded secret key for the user with given email.
     *
     * @param email the user email
     * @return the generated Base32-encoded secret key
     */
    public String generateSecretKey(String email) {
        // Unknown emails get an empty string rather than null.
        String secretKey = "";
        User user = userService.findByEmail(email);
        if (user != null) {
            // The key is not stored here; it is stored only once configure, add or reset checks a
            // code made from it.
            secretKey = Base32.random();
        }
        return secretKey;
    }

    /**
     * Get a TOTP backup code for a given user whose value matches the given one.
     *
     * @param user              the user
     * @param encryptedTOTPCode the encrypted TOTP code to search for
     * @return the TOTP backup code
     */
    private TOTPBackupCode getTOTPBackupCode(User user, String encryptedTOTPCode) {
        // Linear scan over the user's codes; returns the first match, or null when none matches.
        List<TOTPBackupCode> backupCodes = totpBackupRepository.findByUser(user);
        for (TOTPBackupCode backupCode : backupCodes) {
            if (backupCode.getCode().equals(encryptedTOTPCode)) {
                return backupCode;
            }
        }
        return null;
    }

    /**
     * Reset, as administrator, the TOTP secret key of the user with the given id.
     *
     * @param id      the user id whose secret key will be reset.
     * @param request the HTTP request object
     * @return the reset response
     */
    public ResponseDto<Object> resetTOTPSecretKeyFromAdmin(UUID id, HttpServletRequest request) {
        ResponseDto<Object> responseDto = new ResponseDto<>();
        User user = userService.findById(id);
        log.info("Start reset the TOTP secret key for {} user.", user.getEmail());
        // Clearing the secret makes code login fail until the user sets up an authenticator again.
        user.setTotpSecret(null);
        // The state is changed only while TOTP is enforced; otherwise it keeps its current value.
        if (applicationSettingsService.isTotpEnforced()) {
            user.setTotpState(TOTPStates.DISABLED);
        }
        userService.save(user);
        // Remembered-login tokens are removed after the save, so no stored session outlives the
        // reset.
        persistentLoginsRepository.deleteByUsername(user.getEmail());
        userEmailNotificationService.sendResetTOTPSecretKeyByAdminEmail(user, request);
        responseDto.addSuccessMessage(internationalizationUtils.getMessage("totp.secret_key.reseted.by.admin"));
        log.info("The TOTP secret key was successfully reset for {} user.", user.getEmail());
        return responseDto;
    }

    /**
     * Bulk reset, as administrator, the TOTP secret keys of the users whose ids are from the given
     * {@code userIds} request parameter. It depends by the given {@code all} parameter whether will be reseted
     * the TOTP secret key for all researchers or only for the selected ones.
     *
     * @param userIds the list of user ids for whom will be reseted the TOTP secret keys
     * @param all     this flag indicates when all researchers have to be considered for bulk reset
     * @param request the HTTP request object
     * @return the reset response
     */
    public ResponseDto<Object> bulkResetTOTPSecretKeyFromAdmin(List<UUID> userIds, boolean all, HttpServletRequest request) {
        ResponseDto<Object> responseDto = new ResponseDto<>();
        // With all set, the users come from getUsers(userIds, all) rather than from userIds alone.
        List<User> foundUsers = userService.getUsers(userIds, all);
        if (CollectionUtils.isEmpty(foundUsers)) {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("bulk_operation.selected_users_not_found"));
        } else {
            log.info("Start bulk reset TOTP secret key for {} users.", foundUsers.size());
            for (User user : foundUsers) {
                user.setTotpSecret(null);
                if (applicationSettingsService.isTotpEnforced()) {
                    user.setTotpState(TOTPStates.DISABLED);
                }
                persistentLoginsRepository.deleteByUsername(user.getEmail());
                // Emails go out inside the loop, before saveAll runs, so an exception in saveAll
                // cannot recall notices that were already sent.
                userEmailNotificationService.sendResetTOTPSecretKeyByAdminEmail(user, request);
            }
            userService.saveAll(foundUsers);
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("totp.secret_key.reseted.by.admin"));
            log.info("The TOTP secret key was successfully reset for {} users.", foundUsers.size());
        }
        return responseDto;
    }

    /**
     * Add a new TOTP authentication for the user with the given email.
     *
     * @param email   the user email
     * @param totpDTO the TOTP details
     * @return the add TOTP authentication response
     */
    public ResponseDto<Object> addTOTPAuthentication(String email, TOTPDto totpDTO) {
        log.info("Start adding the TOTP authentication for {} user.", email);
        ResponseDto<Object> responseDto = new ResponseDto<>();
        User user = userService.findByEmail(email);
        if (user != null && user.isTotpEnabled()) {
            // The account password must match before any secret is replaced.
            if (encoderUtils.matches(totpDTO.getUserPassword(), user.getPassword())) {
                String totpSecret = totpDTO.getSecret();
                // The secret comes from the client, not from storage; a valid code proves the
                // user's authenticator holds it.
                Totp totp = new Totp(totpSecret);
                String totpPassword = totpDTO.getPassword();
                if (TOTPUtils.isValidLong(totpPassword) && totp.verify(totpPassword)) {
                    // Stored only in encrypted form. On success no message is added, so the
                    // response is empty.
                    user.setTotpSecret(totpPasswordEncoder.encrypt(totpSecret));
                    userService.save(user);
                    log.info("The TOTP authentication was successfully added for {} user.", email);
                } else {
                    log.error("The TOTP authentication code is invalid for {} user.", email);
                    responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_authentication_code"));
                }
            } else {
                log.error("The password is invalid for {} user.", email);
                responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_account_password"));
            }
        }
        return responseDto;
    }

    /**
     * Reset the TOTP authentication for user with given email.
     *
     * @param email   the account email whose TOTP has to be reset.
     * @param totpDTO the new TOTP details
     * @return the reset TOTP response
     */
    public ResponseDto<Object> resetTOTPAuthentication(String email, TOTPDto totpDTO) {
        log.info("Start reset the TOTP authentication for {} user.", email);
        ResponseDto<Object> responseDto = new ResponseDto<>();
        User user = userService.findByEmail(email);
        if (user != null && user.isTotpEnabled()) {
            // The same checks as addTOTPAuthentication; the only difference is that remembered
            // logins are deleted after the save.
            if (encoderUtils.matches(totpDTO.getUserPassword(), user.getPassword())) {
                String totpSecret = totpDTO.getSecret();
                Totp totp = new Totp(totpSecret);
                String totpPassword = totpDTO.getPassword();
                if (TOTPUtils.isValidLong(totpPassword) && totp.verify(totpPassword)) {
                    user.setTotpSecret(totpPasswordEncoder.encrypt(totpSecret));
                    userService.save(user);
                    // Remove any persistent token from the database if the TOTP authentication is enabled.
                    persistentLoginsRepository.deleteByUsername(email);
                    log.info("The TOTP authentication was successfully reset for {} user.", email);
                } else {
                    log.error("The TOTP authentication code is invalid for {} user.", email);
                    responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_authentication_code"));
                }
            } else {
                log.error("The password is invalid for {} user.", email);
                responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_account_password"));
            }
        }
        return responseDto;
    }

    /**
     * Configure a new TOTP authentication for authenticated user with the given email.
     *
     * @param email   the authenticated user email
     * @param totpDTO the TOTP details
     * @return the configure new TOTP authentication response
     */
    public ResponseDto<Object> configureTOTPAuthentication(String email, TOTPDto totpDTO) {
        log.info("Start configuring the TOTP authentication for {} user.", email);
        ResponseDto<Object> responseDto = new ResponseDto<>();
        User user = userService.findByEmail(email);
        // Unlike add and reset, no password check and no TOTP-enabled check; a valid code alone
        // turns TOTP on.
        if (user != null) {
            String totpSecret = totpDTO.getSecret();
            Totp totp = new Totp(totpSecret);
            String totpPassword = totpDTO.getPassword();
            if (TOTPUtils.isValidLong(totpPassword) && totp.verify(totpPassword)) {
                user.setTotpSecret(totpPasswordEncoder.encrypt(totpSecret));
                user.setTotpEnabled(true);
                userService.save(user);
                // Called after the save, so the new secret and flag are stored before the current
                // authentication is dropped.
                SecurityUtils.invalidateCurrentAuthentication();
                log.info("The TOTP authentication was successfully configured for {} user.", email);
            } else {
                log.error("The TOTP authentication code is invalid for {} user.", email);
                responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_authentication_code"));
            }
        }
        return responseDto;
    }

    /**
     * Update the TOTP application setting.
     *
     * @param totpState the new value of the application TOTP state setting
     * @return the update TOTP state setting response
     */
    public ResponseDto<Object> updateTotpStateSetting(String totpState) {
        ResponseDto<Object> responseDto = new ResponseDto<>();
        if (StringUtils.isNotBlank(totpState)) {
            // The setting is written before isTotpEnforced is read, so the check sees the new
            // value. Apart from blank, the value is stored as given.
            applicationSettingsService.updateSettingValue("totpState", totpState);
            if (applicationSettingsService.isTotpEnforced()) {
                // Enforcing TOTP removes remembered logins for every user, not just one.
                persistentLoginsRepository.deleteAll();
            }
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("totp.successfully_updated"));
            log.info("The 'totpState' application setting value was successfully changed to " + totpState + ".");
        } else {
            log.error("The application TOTP state setting is invalid.");
            responseDto.addErrorMessage(internationalizationUtils.getMessage("totp.invalid_state"));
        }
        return responseDto;
    }


    /**
     * Preforms logout from TOTP login form
     *
     * @param request the request
     * @return the logout url
     */
    public String logout(final HttpServletRequest request) {
        String logoutImplUrl = URLUtils.getLogoutImplUrl(request);
        log.info("User will be redirected to [{}] URL on logout from the TOTP login form.", logoutImplUrl);
        // The "redirect:" prefix makes Spring MVC send a redirect instead of rendering a view.
        return "redirect:" + logoutImplUrl;
    }

    /**
     * Retrieves file name which will be used to export the TOTP backup codes.
     *
     * @return the export file name according to its format
     */
    public String getExportBackupCodesFileName() {
        // LocalDate prints as yyyy-MM-dd in the server's default time zone.
        return "TOTPBackupCodesExport-" + LocalDate.now() + ".txt";
    }

    public TOTPService(UserService userService, TOTPBackupCodeRepository totpBackupRepository, PersistentLoginsRepository persistentLoginsRepository, TOTPPasswordEncoder totpPasswordEncoder, InternationalizationUtils internationalizationUtils, UserEmailNotificationService userEmailNotificationService, ApplicationSettingsService applicationSettingsService, EncoderUtils encoderUtils) {
        this.userService = userService;
        this.totpBackupRepository = totpBackupRepository;
        this.persistentLoginsRepository = persistentLoginsRepository;
        this.totpPasswordEncoder = totpPasswordEncoder;
        this.internationalizationUtils = internationalizationUtils;
        this.userEmailNotificationService = userEmailNotificationService;
        this.applicationSettingsService = applicationSettingsService;
        this.encoderUtils = encoderUtils;
    }
}
