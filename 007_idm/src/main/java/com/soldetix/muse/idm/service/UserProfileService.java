package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ProfileUpdateDto;
import com.soldetix.muse.idm.dto.ResponseDto;

/** Provides services and functions for user account management. */
public interface UserProfileService {

    /**
     * Updates the profile of the authenticated user.
     *
     * @param profileUpdateDto       The new attributes for updating the user profile.
     * @param authenticatedUserEmail The eMail of the authenticated user.
     * @return The response containing the success or warning messages.
     */
    ResponseDto<Object> updateProfile(ProfileUpdateDto profileUpdateDto, String authenticatedUserEmail);
}
