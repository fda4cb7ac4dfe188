/*
 * Form data for an administrator's change to many users at once: target ids or a select-all flag,
 * a delete flag, and, for each editable property, a value paired with a boolean that starts false.
 * Values such as enabled=true or locked=false are also defaults, so the value alone cannot show
 * that it was chosen; the paired flag records that. Lombok's @Data supplies accessors, equals,
 * hashCode and toString.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.PaymentStatus;
import com.soldetix.muse.idm.entity.Status;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

@Data
public class AdminUpdateUserProfileDto implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String MODEL_ATTRIBUTE_NAME = "adminUpdateUserProfileDto";

    private List<UUID> ids;
    private boolean selectAll = false;
    private boolean delete = false;

    private boolean enabled = true;
    private boolean updateEnabled = false;

    private boolean locked = false;
    private boolean updateLocked = false;

    private String email;
    private boolean updateEmail = false;

    private String affiliation;
    private boolean updateAffiliation = false;

    private Status status = null;
    private boolean updateStatus = false;
    
    /**
     * Spring binds request text in ISO yyyy-MM-dd form into this LocalDate.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate newExpiryDate;
    private boolean updateExpiryDate = false;

    private List<Integer> roles;
    private boolean updateRoles = false;

    private PaymentStatus paymentStatus = null;
    private boolean updatePaymentStatus = false;

    /**
     * Starts at -1 rather than the int default of 0, and is paired with its own update flag like
     * the other values.
     */
    private int maximumConcurrentSessions = -1;
    private boolean updateMaximumConcurrentSessions = false;

}
