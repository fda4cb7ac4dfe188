/*
 * Applies a signed-in user's profile edits (new password, affiliation, full name and extra
 * attributes) to the stored account and reports the outcome. updateProfile loads the account by
 * the given email, checks each field against the request and sets one shared changesFound flag
 * when any of them differs. The account is saved through the user service and the current security
 * user refreshed only when that flag is set. Otherwise the response carries a warning and nothing
 * is written.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ProfileUpdateDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.mapper.MergeAttributesResult;
import com.soldetix.muse.idm.mapper.UserAttributesMerger;
import com.soldetix.muse.idm.security.SecurityUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Provides services and functions for user account management. */
@Service
@Transactional
public class UserProfileServiceImpl implements UserProfileService {

    private static final Logger log = LogManager.getLogger(UserProfileServiceImpl.class);

    private final UserService userService;
    private final EncoderUtils encoderUtils;
    private final InternationalizationUtils internationalizationUtils;

    /**
     * Updates the profile of the authenticated user.
     *
     * @param profileUpdateDto        The new attributes for updating the user profile.
     * @param authenticatedUserEmail The eMail of the authenticated user.
     * @return The response containing the success or warning messages.
     */
    @Override
    public ResponseDto<Object> updateProfile(ProfileUpdateDto profileUpdateDto, String authenticatedUserEmail) {
        log.info("The [{}] user started to update his profile.", authenticatedUserEmail);
        User authenticatedUser = userService.findByEmail(authenticatedUserEmail);
        // Starts false so that a request repeating the stored values ends in the "no changes"
        // warning instead of a save.
        boolean changesFound = false;
        // Check and update the password
        if (StringUtils.isNotBlank(profileUpdateDto.getNewPassword())) {
            authenticatedUser.encodeAndSetPassword(encoderUtils, profileUpdateDto.getNewPassword());
            changesFound = true;
        }
        // Check and update the affiliation
        if (!Objects.equals(authenticatedUser.getAffiliation(), profileUpdateDto.getAffiliation())) {
            authenticatedUser.setAffiliation(profileUpdateDto.getAffiliation());
            changesFound = true;
        }
        // Check and update the fullname
        if (!Objects.equals(authenticatedUser.getFullname(), profileUpdateDto.getFullName())) {
            authenticatedUser.setFullname(profileUpdateDto.getFullName());
            changesFound = true;
        }
        // The merger receives the request's attributes and the stored ones. Its result replaces
        // the user's attributes only when it reports a change, so an unchanged merge leaves the
        // existing attributes as they were.
        MergeAttributesResult mergeResult = UserAttributesMerger.merge(authenticatedUser, profileUpdateDto.getAttributes(), authenticatedUser.getAttributes());
        if (mergeResult.isChangesFound()) {
            authenticatedUser.setAttributes(mergeResult.getAttributes());
            changesFound = true;
        }
        ResponseDto<Object> responseDto = new ResponseDto<>();
        if (changesFound) {
            userService.save(authenticatedUser);
            // Refreshes the current security user from the updated entity, so it matches what was
            // just saved.
            SecurityUtils.updateCurrentUser(authenticatedUser);
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("user_profile.successfully_updated"));
            log.info("The [{}] user updated his profile.", authenticatedUserEmail);
        } else {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("user_profile.no_changes_made"));
            log.info("The [{}] user no changes made to his profile.", authenticatedUserEmail);
        }
        return responseDto;
    }

    /**
     * The three collaborators are injected here, and the final fields are assigned once.
     */
    public UserProfileServiceImpl(UserService userService,
                                  EncoderUtils encoderUtils,
                                  InternationalizationUtils internationalizationUtils) {
        this.userService = userService;
        this.encoderUtils = encoderUtils;
        this.internationalizationUtils = internationalizationUtils;
    }
}
