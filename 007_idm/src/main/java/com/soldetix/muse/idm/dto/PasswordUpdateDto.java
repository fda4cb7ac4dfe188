/*
 * A shared read contract for forms that carry a new password and its confirmation.
 */
package com.soldetix.muse.idm.dto;

public interface PasswordUpdateDto {

	String getNewPassword();
	String getConfirmPassword();
}
