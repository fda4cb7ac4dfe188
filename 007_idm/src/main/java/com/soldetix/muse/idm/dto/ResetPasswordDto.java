/*
 * Backs a password reset form. The constructor fills in the token and email, and the new password
 * and its confirmation arrive later through setters.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

public class ResetPasswordDto implements PasswordUpdateDto, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String MODEL_ATTRIBUTE_NAME = "resetPasswordDto";

	@NotBlank
	private String userToken;

	@NotBlank
	@Email
	private String userEmail;

	@NotBlank
	private String newPassword;

	@NotBlank
	private String confirmPassword;

	public ResetPasswordDto(String userToken, String userEmail) {
		this.userToken = userToken;
		this.userEmail = userEmail;
	}

	public String getUserToken() {
		return userToken;
	}

	public String getUserEmail() {
		return userEmail;
	}

	@Override
	public String getNewPassword() {
		return newPassword;
	}

	@Override
	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

}
