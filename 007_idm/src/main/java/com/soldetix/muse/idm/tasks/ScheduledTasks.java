/*
 * Connects Spring's scheduler to the database maintenance services. Each method fires on a cron
 * expression read from configuration and makes exactly one delegated call, with no logic of its
 * own. The schedules are independent of each other, so any order between the purges comes only
 * from how the cron settings are chosen.
 */
package com.soldetix.muse.idm.tasks;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the database tasks on the schedules of the {@code task.*.cron} settings.
 */
@Component
public class ScheduledTasks {

    private final UserDatabaseTasks userDatabaseTasks;
    private final PasswordHistoryDatabaseTasks passwordHistoryDatabaseTasks;
    private final SpringSessionDatabaseTasks springSessionDatabaseTasks;
    private final PaymentDatabaseTasks paymentDatabaseTasks;

    public ScheduledTasks(UserDatabaseTasks userDatabaseTasks, PasswordHistoryDatabaseTasks passwordHistoryDatabaseTasks,
                          SpringSessionDatabaseTasks springSessionDatabaseTasks, PaymentDatabaseTasks paymentDatabaseTasks) {
        this.userDatabaseTasks = userDatabaseTasks;
        this.passwordHistoryDatabaseTasks = passwordHistoryDatabaseTasks;
        this.springSessionDatabaseTasks = springSessionDatabaseTasks;
        this.paymentDatabaseTasks = paymentDatabaseTasks;
    }

    /**
     * The placeholder has no default, so a missing task.*.cron property makes context startup fail
     * instead of silently disabling the task.
     */
    @Scheduled(cron = "${task.purgeUnvalidatedEmails.cron}")
    public void purgeUnvalidatedEmails() {
        userDatabaseTasks.purgeUnvalidatedEmails();
    }

    @Scheduled(cron = "${task.notifyAdministratorsAboutAccountsToExpire.cron}")
    public void notifyAdministratorsAboutAccountsToExpire() {
        userDatabaseTasks.notifyAdministratorsAboutAccountsToExpire();
    }

    @Scheduled(cron = "${task.purgePasswordHistory.cron}")
    public void purgePasswordHistory() {
        passwordHistoryDatabaseTasks.purgeOldestNPasswordHistoryEntriesForAllUsers();
    }

    @Scheduled(cron = "${task.purgeExpiredSessions.cron}")
    public void purgeExpiredSessions() {
        springSessionDatabaseTasks.purgeExpiredSessionsWithNullPrincipalName();
    }

    @Scheduled(cron = "${task.cleanupSAMLStore.cron}")
    public void cleanupSAMLStore() {
        // Uses the same session task bean as purgeExpiredSessions, on its own schedule.
        springSessionDatabaseTasks.cleanupSAMLStore();
    }

    @Scheduled(cron = "${task.purgeNotPaidAccounts.cron}")
    public void purgeNotPaidAccounts() {
        paymentDatabaseTasks.purgeNotPaidAccounts();
    }
}
