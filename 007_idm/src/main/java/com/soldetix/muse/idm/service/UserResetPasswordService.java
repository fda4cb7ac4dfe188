/*
 * Declares the password-reset operations: bulk reset of selected or all users, requesting a reset
 * link by email, completing a reset through that link's token, and replacing an expired password.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.EmailDto;
import com.soldetix.muse.idm.dto.ResetPasswordDto;
import com.soldetix.muse.idm.dto.ResponseDto;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public interface UserResetPasswordService {

	ResponseDto<Object> resetPasswords(List<UUID> userIds, boolean all, HttpServletRequest request);

	ResponseDto<Object> resetPassword(EmailDto email, HttpServletRequest request);

	void resetPassword(ResetPasswordDto resetPasswordDto, HttpServletRequest request);

	void resetExpiredPassword(String email, String newPassword, HttpServletRequest request);

}
