/*
 * Keeps a per-user record of past password hashes and applies age and reuse rules to it. Expiry is
 * measured from the newest entry. Reuse is checked against the newest N entries, and purging
 * deletes everything beyond those N, with N read from UserConfiguration in both places so the two
 * stay aligned. At startup every user without any history gets one entry.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.PasswordHistory;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.PasswordHistoryRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PasswordHistoryServiceImpl implements PasswordHistoryService {

    private static final Logger log = LogManager.getLogger(PasswordHistoryServiceImpl.class);

    @Override
    public boolean isCredentialsNonExpired(User user) {
        PasswordHistory passwordHistory = getLatestEntryByUser(user);

        if (Objects.isNull(passwordHistory)) {
            return true;
        }

        // A user with no history counts as non-expired. Otherwise the password is non-expired
        // while the newest entry's creation time plus the configured lifetime is still in the
        // future. With a 90-day lifetime, a password set 80 days ago passes and one set 100 days
        // ago fails.
        return passwordHistory.getCreatedAt()
                .plus(userConfiguration.getUserPasswordLifeTime())
                .isAfter(LocalDateTime.now());
    }

    @Override
    public boolean isPasswordAlreadyUsed(String rawPassword, User user) {
        // Blank input is never reported as reused.
        if (StringUtils.isBlank(rawPassword)) {
            return false;
        }

        // Only the newest N entries are compared, so a password older than that window is not
        // caught.
        List<PasswordHistory> passwordHistories = findByUserLastNConfigured(user);

        if (CollectionUtils.isEmpty(passwordHistories)) {
            return false;
        }

        for (PasswordHistory passwordHistory : passwordHistories) {
            String encodedPassword = passwordHistory.getPassword();

            // The raw candidate is checked against each stored encoded value through encoderUtils,
            // and the first match ends the search.
            if (encoderUtils.matches(rawPassword, encodedPassword)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public PasswordHistory addNewPasswordHistoryForUser(User user) {
        // Each call adds one entry and removes none, so older entries remain until
        // purgeOldestNEntriesForAllUsers trims them.
        PasswordHistory passwordHistory = new PasswordHistory(user);

        return save(passwordHistory);
    }

    @Override
    public void purgeOldestNEntriesForAllUsers() {
        int maxEntries = userConfiguration.getPasswordHistoryMaxEntriesPerUser();

        log.info("Start purge of oldest {} password history entries at {}.", maxEntries, LocalDateTime.now());

        // Only users above the limit are loaded, and each one is counted again in
        // purgeOldestNEntriesForUser.
        List<User> users = userService.findUsersWithMoreThanNPasswordHistories(maxEntries);

        if (CollectionUtils.isNotEmpty(users)) {
            log.info("There were found {} users for which password history entries will be removed.", users.size());

            users.forEach(this::purgeOldestNEntriesForUser);
        }

        log.info("End purge of oldest {} password history entries at {}.", maxEntries, LocalDateTime.now());
    }

    @PostConstruct
    private void addPasswordHistoryForAllUsersWithowtOne() {
        List<User> users = userService.findAllUsersWithoutPasswordHistory();

        if (CollectionUtils.isNotEmpty(users)) {
            log.info("There were found {} users for which a password history will be added.", users.size());

            users.forEach(this::addNewPasswordHistoryForUser);
        }
    }

    private PasswordHistory getLatestEntryByUser(User user) {
        // Returns the newest entry by creation time, or null when the user has none.
        return passwordHistoryRepository.findTopByUserOrderByCreatedAtDesc(user);
    }

    private List<PasswordHistory> findByUserLastNConfigured(User user) {
        int maximumNumberOfPasswordEntriesPerUser = userConfiguration.getPasswordHistoryMaxEntriesPerUser();
        // PageRequest rejects a size below one, so the configured maximum must be at least 1.
        PageRequest pageRequest = PageRequest.of(0, maximumNumberOfPasswordEntriesPerUser);

        return passwordHistoryRepository.findByUserOrderByCreatedAtDesc(user, pageRequest);
    }

    private PasswordHistory save(PasswordHistory passwordHistory) {
        return passwordHistoryRepository.save(passwordHistory);
    }

    /**
     * Deletes the password history entries of the given user that come after the newest N entries, where N is the
     * configured maximum number of entries per user.
     */
    private void purgeOldestNEntriesForUser(User user) {
        if (Objects.isNull(user)) {
            return;
        }

        int maximumNumberOfPasswordEntriesPerUser = userConfiguration.getPasswordHistoryMaxEntriesPerUser();
        int currentNumberOfPasswordEntriesPerUser = passwordHistoryRepository.countByUser(user);

        if (currentNumberOfPasswordEntriesPerUser > maximumNumberOfPasswordEntriesPerUser) {
            try {
                List<PasswordHistory> passwordHistoriesByUser = passwordHistoryRepository.findByUserOrderByCreatedAtDesc(user);
                // The list is ordered newest first, so the indices from N up to the count are the
                // oldest surplus. With N = 5 and 8 entries, indices 5, 6 and 7 are the three
                // oldest and get deleted.
                List<PasswordHistory> result = passwordHistoriesByUser.subList(
                        maximumNumberOfPasswordEntriesPerUser, currentNumberOfPasswordEntriesPerUser);

                if (CollectionUtils.isNotEmpty(result)) {
                    log.info("Found {} password history entries for '{}' user which will be removed.", result.size(), user.getEmail());

                    passwordHistoryRepository.deleteAll(result);

                    log.info("Removed {} password history entries for '{}' user.", result.size(), user.getEmail());
                }
            } catch (IndexOutOfBoundsException e) {
                // If entries were removed between the count and the fetch, the list is shorter
                // than the count and subList throws. The purge for that user is then skipped and
                // logged while the other users continue.
                log.error("Failed to purge oldest password history entries.", e);
            }
        }
    }

    /**
     * Collaborators injected through the constructor; userService supplies the user lists for the
     * startup fill and for the purge.
     */
    private final PasswordHistoryRepository passwordHistoryRepository;
    private final UserService userService;
    private final UserConfiguration userConfiguration;
    private final EncoderUtils encoderUtils;

    public PasswordHistoryServiceImpl(PasswordHistoryRepository passwordHistoryRepository,
                                      UserService userService,
                                      UserConfiguration userConfiguration,
                                      EncoderUtils encoderUtils) {
        this.passwordHistoryRepository = passwordHistoryRepository;
        this.userService = userService;
        this.userConfiguration = userConfiguration;
        this.encoderUtils = encoderUtils;
    }
}
