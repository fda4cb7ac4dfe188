/*
 * Spring bean whose only task calls `PasswordHistoryService.purgeOldestNEntriesForAllUsers` and
 * holds no state besides that service.
 */
package com.soldetix.muse.idm.tasks;

import com.soldetix.muse.idm.service.PasswordHistoryService;

import org.springframework.stereotype.Service;

@Service("passwordHistoryDatabaseTasks")
public class PasswordHistoryDatabaseTasks {

    private final PasswordHistoryService passwordHistoryService;

    public void purgeOldestNPasswordHistoryEntriesForAllUsers() {
        passwordHistoryService.purgeOldestNEntriesForAllUsers();
    }

    public PasswordHistoryDatabaseTasks(PasswordHistoryService passwordHistoryService) {
        this.passwordHistoryService = passwordHistoryService;
    }
}
