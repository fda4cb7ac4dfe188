/*
 * Holds the options for importing users from an uploaded CSV file, bound to a web form under the
 * MODEL_ATTRIBUTE_NAME attribute. Password, affiliation, expiry date, status, enabled and locked
 * each have a matching boolean overwrite flag, and every one of those flags starts false. Skipping
 * existing users and invalid entries starts on.
 */
package com.soldetix.muse.idm.dto;

import static com.soldetix.muse.idm.entity.Status.REGISTERED;

import com.soldetix.muse.idm.entity.Status;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.multipart.MultipartFile;

@Data
public class ImportUsersDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public static final String MODEL_ATTRIBUTE_NAME = "importUsersDto";

    /**
     * Transient, so Java serialization drops the upload and a deserialized instance holds a null
     * file.
     */
    @NotNull
    private transient MultipartFile csvFile;
    private boolean skipExistingUsers = true;
    private boolean skipInvalidEntries = true;
    private boolean deleteImportedUsers = false;

    private boolean requiresPasswordUpdateAtFirstLogin = false;

    private String password = null;
    private boolean overwritePassword = false;

    private String affiliation = null;
    private boolean overwriteAffiliation = false;

    private boolean notifyUser = false;

    /**
     * The default is read from the system clock when the instance is built, one year ahead. Form
     * input binds from ISO yyyy-MM-dd text.
     */
    @NotNull
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate expiryDate = LocalDate.now().plusYears(1);
    private boolean overwriteExpiryDate = false;

    @NotNull
    private Status status = REGISTERED;
    private boolean overwriteStatus = false;

    private boolean enabled = true;
    private boolean overwriteEnabled = false;

    private boolean locked = false;
    private boolean overwriteLocked = false;

}
