/*
 * Form data for an administrator adding or editing a single user, checked through Bean Validation
 * annotations. The no-arg constructor keeps the field defaults: status REGISTERED, payment PAID,
 * and expiry one year after the object is built. The User constructor fills the form from an
 * existing user instead. Attributes become a name-to-value map and roles become a set of role
 * names through the mappers.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.PaymentStatus;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.mapper.RoleMapper;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@NoArgsConstructor
public class AdminUserAddDto implements PasswordUpdateDto, Serializable {

    private static final long serialVersionUID = 1L;
    public static final String MODEL_ATTRIBUTE_NAME = "adminUserAddDto";

    private UUID userId;
    @NotBlank
    private String fullName;
    private String affiliation;
    @NotNull
    private Status status = Status.REGISTERED;

    @NotNull
    private PaymentStatus paymentStatus = PaymentStatus.PAID;

    private String paymentCustomerId;

    /**
     * Objects.equals makes a null paymentStatus yield false instead of throwing.
     */
    public boolean isPaidPaymentStatus() {
        return Objects.equals(PaymentStatus.PAID, paymentStatus);
    }

    @NotBlank
    private String email;
    @NotBlank
    private String confirmEmail;
    @NotNull
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate expiryDate = LocalDate.now().plusYears(1L);
    
    private String newPassword;
    private String confirmPassword;

    private boolean generateNewPassword;
    private boolean notifyUser;
    
    private boolean requiresPasswordUpdateAtFirstLogin;

    private Map<String, String> attributes;
    /**
     * At least one role name must be present for validation to pass.
     */
    @NotEmpty
    private Set<String> roles;

    /**
     * Left at 0 by the no-arg constructor.
     */
    private int maximumConcurrentSessions;

	public AdminUserAddDto(User user) {
		this.affiliation = user.getAffiliation();
		this.email = user.getEmail();
		// The confirmation starts equal to the stored address, so an unchanged pre-filled form
		// carries matching values.
		this.confirmEmail = user.getEmail();
		this.fullName = user.getFullname();
		this.userId = user.getId();
		this.status = user.getStatus();
		this.expiryDate = user.getExpiryAt();
		this.attributes = AttributeMapper.toMap(user.getAttributes());
		this.roles = RoleMapper.mapToRoleNames(user.getRoles());
		this.paymentStatus = user.getPaymentStatus();
		this.paymentCustomerId = user.getPaymentCustomerId();
        this.maximumConcurrentSessions = user.getMaximumConcurrentSessions();
    }

}
