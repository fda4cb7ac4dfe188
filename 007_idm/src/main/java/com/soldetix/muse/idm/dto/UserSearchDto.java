/*
 * Holds user-list filter criteria on top of SearchDto, with each date filter kept as a start and
 * end string paired with a DateRelation. Lombok generates every getter and setter.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.PaymentStatus;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.TOTPStates;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.Sort;

@Getter
@Setter
public class UserSearchDto extends SearchDto {

	private static final long serialVersionUID = 1L;
	
	public static final String MODEL_ATTRIBUTE_NAME = "userSearchDto";
	
	private String affiliation;
	
	private Status status;
	
	private PaymentStatus paymentStatus;
	
	private String locked;
	
	private String enabled;
	
	private DateRelation createdAtDateRelation;
	
	private String createdAtDateStart;
	
	private String createdAtDateEnd;
	
	private DateRelation expiryAtDateRelation;
	
	private String expiryAtDateStart;
	
	private String expiryAtDateEnd;
	
	private DateRelation lastLoginDateRelation;
	
	private String lastLoginDateStart;
	
	private String lastLoginDateEnd;
	
	/**
	 * As an int, this defaults to 0 when no value is bound, as does inactiveInDays.
	 */
	private int expiryInDays;
	
	private String expired;
	
	private int inactiveInDays;
	
	private String inactive;
	
	private String roleName;
	
	private TOTPStates totpState;

	/**
	 * Defaults the sort to newest created first; the direction is stored as the enum name "DESC".
	 */
	public UserSearchDto() {
		setSortBy("createdAt");
		setSortDirection(Sort.Direction.DESC.toString());
	}
}
