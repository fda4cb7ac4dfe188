/*
 * Spring bean with two user-maintenance tasks backed by `UserService`. The purge task removes
 * users whose email was never validated and logs their addresses. It catches every exception, so a
 * failure only produces an error log. The notify task passes two `Period` values to `UserService`,
 * and its exceptions propagate to the caller. The periods arrive through setter injection after
 * construction, so the notify task depends on Spring having called both setters.
 */
package com.soldetix.muse.idm.tasks;

import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserService;

import java.time.LocalDateTime;
import java.time.Period;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("userDatabaseTasks")
public class UserDatabaseTasks {

    private static final Logger log = LogManager.getLogger(UserDatabaseTasks.class);

    private final UserService userService;

    /**
     * Parsed from ISO-8601 period text, for example "P30D" for 30 days. It stays null until its
     * setter runs.
     */
    private Period aboutToExpireFirstNotification;

    private Period aboutToExpireLastNotification;

    public void purgeUnvalidatedEmails() {
        try {
            log.debug("Start purge unvalidate emails at {}.", LocalDateTime.now());
            List<User> deletedUsers = userService.purgeUnvalidatedEmails();
            // On a non-empty result, each deleted user's email is joined with commas, so two users
            // give two addresses separated by one comma.
            if (CollectionUtils.isNotEmpty(deletedUsers)) {
                final String userEmails = deletedUsers.stream()
                        .map(User::getEmail)
                        .collect(Collectors.joining(","));
                log.info("The [{}] users with unvalidated emails were purged at {}.", userEmails, LocalDateTime.now());
            } else {
                log.debug("No users with unvalidated emails were purged at {}.", LocalDateTime.now());
            }
        } catch (final Exception e) {
            log.error("An error occurred when users with unvalidated emails were purged.", e);
        }
    }

    /**
     * Unlike the purge task, this method has no catch, so an exception from `UserService` skips
     * the end log and reaches the caller.
     */
    public void notifyAdministratorsAboutAccountsToExpire() {
        log.info("Start notify admin about to expire accounts at {}.", LocalDateTime.now());
        userService.notifyAdminAboutToAccountExpire(aboutToExpireFirstNotification, aboutToExpireLastNotification);
        log.info("End notify admin about to expire accounts at {}.", LocalDateTime.now());
    }

    @Autowired
    public void setAboutToExpireFirstNotification(
            @Value("#{T(java.time.Period).parse('${task.notifyAdministratorsAboutAccountsToExpire.firstNotification}')}") Period aboutToExpireFirstNotification) {
        this.aboutToExpireFirstNotification = aboutToExpireFirstNotification;
    }

    @Autowired
    public void setAboutToExpireLastNotification(
            @Value("#{T(java.time.Period).parse('${task.notifyAdministratorsAboutAccountsToExpire.lastNotification}')}") Period aboutToExpireLastNotification) {
        this.aboutToExpireLastNotification = aboutToExpireLastNotification;
    }

    public UserDatabaseTasks(UserService userService) {
        this.userService = userService;
    }
}
