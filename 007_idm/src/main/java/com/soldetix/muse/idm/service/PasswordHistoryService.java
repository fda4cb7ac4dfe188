/*
 * Declares the password-history rules: expiry of the current password, reuse checks, recording new
 * entries and trimming old ones.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.PasswordHistory;
import com.soldetix.muse.idm.entity.User;

public interface PasswordHistoryService {

    boolean isCredentialsNonExpired(User user);

    boolean isPasswordAlreadyUsed(String newPassword, User user);

    PasswordHistory addNewPasswordHistoryForUser(User user);

    void purgeOldestNEntriesForAllUsers();
}
