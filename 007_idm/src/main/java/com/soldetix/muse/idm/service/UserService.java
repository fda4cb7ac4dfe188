/*
 * Manages user accounts: lookups by id, email, token, attribute and payment customer id, plus the
 * admin workflows that add, edit, bulk update, bulk delete and bulk email users. Every path reads
 * and writes through the one UserRepository. Roles, registration tokens, session counts and
 * outgoing email are handed to the injected services. Admin add and edit turn a form DTO into
 * field-by-field changes on a User, save only when something differed, and then optionally notify
 * the user. A scheduled-style entry point counts accounts expiring on two look-ahead days and
 * emails every administrator when either count is non-zero.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.dto.AdminUpdateUserProfileDto;
import com.soldetix.muse.idm.dto.AdminUserAddDto;
import com.soldetix.muse.idm.dto.BulkEmailDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.dto.UserSearchDto;
import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.exceptions.UserNotFoundByEmailAndTokenException;
import com.soldetix.muse.idm.exceptions.UserNotFoundException;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.mapper.MergeAttributesResult;
import com.soldetix.muse.idm.mapper.UserAttributesMerger;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.repository.projection.EmailOnly;
import com.soldetix.muse.idm.specifications.UserSpecifications;
import com.soldetix.muse.idm.utils.PaginationUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class UserService {
    private static final Logger log = LogManager.getLogger(UserService.class);
    /**
     * Fixed customer id written by adminAddNewUser when the add form marks the account as paid.
     * adminEditUser later compares the stored id with the form's own customer id.
     */
    private static final String DEFAULT_PAYMENT_CUSTOMER_ID = "default_payment_customer_id";

    /**
     * This is the only constructor-injected dependency. The autowired fields below are set by
     * Spring after construction, so they stay null if the class is built by hand with just the
     * constructor.
     */
    private final UserRepository userRepository;

    @Autowired
    private RoleService roleService;
    @Autowired
    private TokenService tokenService;
    @Autowired
    private UserEmailNotificationService userEmailNotificationService;
    @Autowired
    private InternationalizationUtils internationalizationUtils;
    @Autowired
    private UserConfiguration userConfiguration;
    @Autowired
    private EncoderUtils encoderUtils;
    @Autowired
    private UserSessionService userSessionService;
    @Autowired
    private RememberMeTokensService rememberMeTokensService;

    //-- CRUD
    @Transactional(readOnly = true)
    public Page<User> findAll(UserSearchDto userSeachDto) {
        Pageable pageable = PaginationUtils.getPagination(userSeachDto, new User());
        Specification<User> specification = UserSpecifications.filterAndSearch(userSeachDto);
        // The DTO's filters become a JPA Specification, and the result is one page, not every
        // match.
        Page<User> foundUsers = userRepository.findAll(specification, pageable);

        // Session and remember-me counts are not part of the query. They are filled in on each
        // entity of this page with two extra calls per user, so a page of 20 users makes 40 calls.
        if (foundUsers.hasContent()) {
            List<User> users = foundUsers.getContent();
            for (User user : users) {
                long currentActiveSessions = userSessionService.countActiveSessions(user);
                user.setCurrentActiveSessions(currentActiveSessions);
                long currentRememberMeTokens = rememberMeTokensService.countRememberMeTokens(user);
                user.setCurrentRememberMeTokens(currentRememberMeTokens);
            }
        }

        return foundUsers;
    }

    @Transactional(readOnly = true)
    public User findById(UUID userId) {
        // A null id is reported as not found rather than passed on, because Spring Data's findById
        // rejects a null id with IllegalArgumentException.
        if (Objects.isNull(userId)) {
            throw new UserNotFoundException("Null user ID provided.");
        }

        // Never returns null: an unknown id throws UserNotFoundException carrying the id as text.
        return userRepository.findById(userId).orElseThrow(() -> new UserNotFoundException(userId.toString()));
    }

    public User save(User userToBeSaved) {
        // A null argument fails fast with IllegalArgumentException. Callers should use the
        // returned instance, since a JPA merge may hand back a different object than the one
        // given.
        Assert.notNull(userToBeSaved, "Null user not allowed.");
        return userRepository.save(userToBeSaved);
    }

    @Transactional(readOnly = true)
    public User findByEmail(String email) {
        // A null, empty or whitespace-only email returns null without querying, so callers must
        // null-check or use the throwing variant below.
        if (StringUtils.isBlank(email)) {
            return null;
        }

        return userRepository.findByEmail(email);
    }

    @Transactional(readOnly = true)
    public List<User> findByEmailIn(Collection<String> emails) {
        // A null or empty collection returns an immutable empty list and never reaches the
        // repository with an empty IN list.
        if (CollectionUtils.isEmpty(emails)) {
            return Collections.emptyList();
        }

        return userRepository.findByEmailIn(emails);
    }

    /**
     * Finds the user by email.
     *
     * @param email - the user email.
     * @return The user.
     * @throws UserNotFoundException if no user has the given email.
     */
    @Transactional(readOnly = true)
    public User findByEmailAndThrowExceptionIfNotFound(final String email) {
        // Goes through findByEmail, so a blank email also ends in UserNotFoundException, with the
        // blank value as its message.
        User foundUserByEmail = findByEmail(email);
        return Optional.ofNullable(foundUserByEmail)
                .orElseThrow(() -> new UserNotFoundException(email));
    }

    /**
     * Package-private helper. Empty input yields a modifiable empty list from the project's own
     * CollectionUtils, not the commons class imported above. bulkUpdate only calls it with a
     * non-empty list.
     */
    List<User> saveAll(List<User> users) {
        if (CollectionUtils.isEmpty(users)) {
            return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyList();
        }
        return userRepository.saveAll(users);
    }

    public void deleteAll(List<User> usersToBeDeleted) {
        // A null or empty list does nothing.
        if (CollectionUtils.isNotEmpty(usersToBeDeleted)) {
            userRepository.deleteAll(usersToBeDeleted);
        }
    }

    @Transactional(readOnly = true)
    public List<String> findDistinctAffiliations() {
        // When the repository returns an empty Optional, the caller still gets a list it can add
        // to.
        return userRepository.findNotNullDistinctAffiliation().orElse(com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyList());
    }

    public List<User> purgeUnvalidatedEmails() {
        // Spring Data derived delete: it removes users whose token was never completed and expired
        // before now, and whose status is not REGISTERED, then returns the removed users. A user
        // with an expired, uncompleted token and a status other than REGISTERED is deleted; the
        // same user with a completed token is kept.
        return userRepository.deleteByToken_CompletedAtNullAndToken_ExpiryAtLessThanAndStatusNot(LocalDateTime.now(), Status.REGISTERED);
    }

    //-- end of CRUD

    //-- JOINS
    @Transactional(readOnly = true)
    public User findByEmailAndTokenAndThrowExceptionIfNotFound(String email, String token) {
        // Throwing variant: never returns null.
        return findByEmailAndToken(email, token, true);
    }

    @Transactional(readOnly = true)
    public User findByEmailAndToken(String email, String token) {
        // Lenient variant: returns null when nothing matches or either argument is blank.
        return findByEmailAndToken(email, token, false);
    }

    @Transactional(readOnly = true)
    public User findByEmailAndToken(String email, String token, boolean throwExceptionIfNotFound) {
        User foundUser = null;

        // Both email and token must be non-blank for any query to run; otherwise foundUser stays
        // null.
        if (StringUtils.isNotBlank(email) && StringUtils.isNotBlank(token)) {
            Optional<User> matchingUser = userRepository.findByEmailAndToken_Token(email, token);

            if (throwExceptionIfNotFound) {
                foundUser = matchingUser.orElseThrow(() -> new UserNotFoundByEmailAndTokenException(email, token));
            } else {
                foundUser = matchingUser.orElse(null);
            }
        }

        // Covers the throwing mode when a blank argument skipped the query above. For example,
        // ("", "abc", true) throws here, while ("", "abc", false) returns null.
        if (throwExceptionIfNotFound && Objects.isNull(foundUser)) {
            throw new UserNotFoundByEmailAndTokenException(email, token);
        }

        return foundUser;
    }

    @Transactional(readOnly = true)
    public List<String> getAdminEmails() {
        // The projection stream carries only the email of each user holding one of the admin
        // roles.
        return userRepository.findAllByRolesIn(roleService.getAdminRoleAsSet())//
                .map(EmailOnly::getEmail)//
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<User> getAdministrators() {
        // Uses the same admin-role filter as getAdminEmails but loads full entities.
        // notifyAdminAboutToAccountExpire needs those to build each admin's email context.
        return userRepository.findByRolesIn(roleService.getAdminRoleAsSet());
    }

    //-- end JOINS

    //-- BULK ACTIONS
    @Transactional(readOnly = true)
    public List<User> getUsers(List<UUID> userIds, boolean all) {
        // The all flag wins: when it is true the id list is ignored and every user is loaded. When
        // it is false and the ids are null or empty, the result is a modifiable empty list.
        if (all) {
            // select all option
            return userRepository.findAll();
        } else if (CollectionUtils.isNotEmpty(userIds)) {
            // selected users
            return userRepository.findAllById(userIds);
        }
        return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyList();
    }

    public ResponseDto<Object> deleteUsers(List<UUID> userIds) {
        ResponseDto<Object> responseDto = new ResponseDto<>();

        // Deletes by id without loading the users first. The success message is built from the
        // number of ids given.
        if (CollectionUtils.isNotEmpty(userIds)) {
            userRepository.deleteByIdIn(userIds);
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("bulk_operation.users_successfully_deleted", userIds.size()));
        } else {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("bulk_operation.selected_users_not_found"));
        }

        return responseDto;
    }

    public ResponseDto<Object> bulkUpdate(AdminUpdateUserProfileDto updateUserDto) {
        ResponseDto<Object> responseDto = new ResponseDto<>();

        // The target users come from getUsers, so selectAll affects every user regardless of the
        // ids.
        List<User> foundUsers = getUsers(updateUserDto.getIds(), updateUserDto.isSelectAll());

        if (CollectionUtils.isEmpty(foundUsers)) {
            log.warn("No user was found for bulk update.");
            responseDto.addWarningMessage(internationalizationUtils.getMessage("bulk_operation.selected_users_not_found"));
            return responseDto;
        }

        log.info("The bulk update will apply for {} user accounts.", foundUsers.size());

        // The delete flag takes priority: the found users are removed and none of the field
        // updates are applied.
        if (updateUserDto.isDelete()) {
            userRepository.deleteAll(foundUsers);
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("bulk_operation.users_successfully_deleted", foundUsers.size()));
            return responseDto;
        }

        // Only users that actually changed are collected, so unchanged ones are not saved and the
        // message count reflects real changes. When locking 10 found users of which 3 are already
        // locked, 7 are saved.
        List<User> usersToBeUpdated = new ArrayList<>(foundUsers.size());
        for (User user : foundUsers) {
            boolean changes = updateUser(updateUserDto, user);

            if (changes) {
                usersToBeUpdated.add(user);
            }
        }

        if (CollectionUtils.isNotEmpty(usersToBeUpdated)) {
            List<User> savedUsers = saveAll(usersToBeUpdated);
            responseDto.addSuccessMessage(internationalizationUtils.getMessage("bulk_operation.profile_updated", savedUsers.size()));
            log.info("The bulk update successfully applied for {} user accounts.", savedUsers.size());
        } else {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("selected_users.no_changes_made"));
            log.info("No changes were made for {} user accounts on bulk update operation.", foundUsers.size());
        }

        return responseDto;
    }

    /**
     * Each field is applied only when its update flag is set and the value differs. An unticked
     * field keeps the user's value even if the DTO carries one. Objects.equals treats two nulls as
     * equal, so a flagged null value can clear a field. Returns true when at least one field was
     * set.
     */
    boolean updateUser(AdminUpdateUserProfileDto updateUserDto, User user) {
        boolean changes = false;

        if (updateUserDto.isUpdateLocked() && !Objects.equals(updateUserDto.isLocked(), user.isLocked())) {
            changes = true;
            user.setLocked(updateUserDto.isLocked());
        }

        if (updateUserDto.isUpdateEnabled() && !Objects.equals(updateUserDto.isEnabled(), user.isEnabled())) {
            changes = true;
            user.setEnabled(updateUserDto.isEnabled());
        }

        if (updateUserDto.isUpdateAffiliation() && !Objects.equals(updateUserDto.getAffiliation(), user.getAffiliation())) {
            changes = true;
            user.setAffiliation(updateUserDto.getAffiliation());
        }


        if (updateUserDto.isUpdateStatus() && !Objects.equals(updateUserDto.getStatus(), user.getStatus())) {
            changes = true;
            user.setStatus(updateUserDto.getStatus());
        }

        if (updateUserDto.isUpdatePaymentStatus() && !Objects.equals(updateUserDto.getPaymentStatus(), user.getPaymentStatus())) {
            changes = true;
            user.setPaymentStatus(updateUserDto.getPaymentStatus());
        }

        if (updateUserDto.isUpdateExpiryDate() && !Objects.equals(updateUserDto.getNewExpiryDate(), user.getExpiryAt())) {
            changes = true;
            user.setExpiryAt(updateUserDto.getNewExpiryDate());
        }

        if (updateUserDto.isUpdateMaximumConcurrentSessions() && !Objects.equals(updateUserDto.getMaximumConcurrentSessions(), user.getMaximumConcurrentSessions())) {
            changes = true;
            user.setMaximumConcurrentSessions(updateUserDto.getMaximumConcurrentSessions());
        }

        // Roles are replaced, not merged. This only happens when the requested ids resolve to at
        // least one role; an empty request or ids matching no role leave the roles untouched.
        // changes becomes true even if the found roles equal the current ones.
        if (updateUserDto.isUpdateRoles() && CollectionUtils.isNotEmpty(updateUserDto.getRoles())) {
            List<Role> foundRoles = roleService.findAllById(updateUserDto.getRoles());
            if (CollectionUtils.isNotEmpty(foundRoles)) {
                changes = true;
                user.setRoles(new HashSet<>(foundRoles));
            }
        }

        return changes;
    }

    //-- end of bulk actions

    //-- admin add new user
    public ResponseDto<Object> adminAddNewUser(AdminUserAddDto adminUserAddDto, HttpServletRequest request) {
        ResponseDto<Object> responseDto = new ResponseDto<>();

        // roles
        Set<Role> roles = roleService.getRoles(adminUserAddDto.getRoles());

        // user object
        User user = new User(encoderUtils, roles, adminUserAddDto.getEmail(), adminUserAddDto.getNewPassword(),
                adminUserAddDto.getFullName(), adminUserAddDto.getAffiliation(), userConfiguration.getUserAccountExpiry());
        // Order matters: the form status is applied after register() and may in turn be replaced
        // by REQUIRES_PASSWORD_UPDATE below.
        user.register();
        user.setStatus(adminUserAddDto.getStatus());

        // Attributes are mapped from the form's list with the new user passed in, before the user
        // is saved.
        user.setAttributes(AttributeMapper.toMap(adminUserAddDto.getAttributes(), user));
        // overwrite status
        if (adminUserAddDto.isRequiresPasswordUpdateAtFirstLogin()) {
            user.setStatus(Status.REQUIRES_PASSWORD_UPDATE);
        }

        // Only accounts marked as paid get the fixed customer id. Others keep whatever the
        // constructor left.
        if (adminUserAddDto.isPaidPaymentStatus()) {
            // set the default payment customer's id
            user.setPaymentCustomerId(DEFAULT_PAYMENT_CUSTOMER_ID);
        }

        user.setPaymentStatus(adminUserAddDto.getPaymentStatus());
        user.setMaximumConcurrentSessions(adminUserAddDto.getMaximumConcurrentSessions());

        // The registration token is obtained for the still-unsaved user. After save it is pointed
        // at the instance save returned and persisted, so the token references the stored user
        // rather than the pre-save object.
        Token token = tokenService.getRegisteredToken(user);
        user = save(user);
        token.setUser(user);
        tokenService.save(token);

        // send email
        if (adminUserAddDto.isNotifyUser()) {
            // Sent only when the admin asks. The form's new password travels with the saved user
            // to the notification service.
            userEmailNotificationService.sendEmailToAddedUser(user, adminUserAddDto.getNewPassword(), request);
        }

        responseDto.addSuccessMessage(internationalizationUtils.getMessage("user.successfully_added", user.getEmail()));

        return responseDto;
    }
    //-- end of admin add new user

    //-- admin edit user
    public ResponseDto<Object> adminEditUser(UUID userId, AdminUserAddDto adminUserAddDto, HttpServletRequest request) {
        // An unknown or null id throws UserNotFoundException before anything is changed.
        User databaseUser = findById(userId);

        // The AdminUserAddDto argument type selects the private overload below, not the bulk one.
        boolean changesFound = updateUser(adminUserAddDto, databaseUser);

        boolean passwordUpdated = false;
        // the password has to be updated
        if (StringUtils.isNotBlank(adminUserAddDto.getNewPassword())) {
            databaseUser.encodeAndSetPassword(encoderUtils, adminUserAddDto.getNewPassword());

            passwordUpdated = true;
            changesFound = true;
        }

        ResponseDto<Object> responseDto = new ResponseDto<>();
        // When nothing differs, nothing is saved and no email is sent; the warning names the
        // user's email.
        if (changesFound) {
            User updatedUser = save(databaseUser);

            // send email
            if (adminUserAddDto.isNotifyUser()) {
                // passwordUpdated tells the notification whether the new password applies, since
                // the form value may be blank.
                userEmailNotificationService.sendEmailToUpdatedUser(databaseUser, adminUserAddDto.getNewPassword(), passwordUpdated, request);
            }

            responseDto.addSuccessMessage(internationalizationUtils.getMessage("user.successfully_updated", updatedUser.getEmail()));
        } else {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("user.no_change_made", databaseUser.getEmail()));
        }

        return responseDto;
    }

    /**
     * Unlike the bulk overload, no per-field flags exist here. Affiliation, email and full name
     * are skipped when blank in the form, but expiry date, status, payment status, customer id and
     * maximum sessions are copied even when null, so an empty form field clears them.
     */
    private boolean updateUser(AdminUserAddDto adminUserAddDto, User databaseUser) {
        boolean changesFound = false;

        // affiliation
        if (StringUtils.isNotBlank(adminUserAddDto.getAffiliation())
                && !Objects.equals(databaseUser.getAffiliation(), adminUserAddDto.getAffiliation())) {
            databaseUser.setAffiliation(adminUserAddDto.getAffiliation());
            changesFound = true;
        }
        // accept null expiry date
        if (!Objects.equals(databaseUser.getExpiryAt(), adminUserAddDto.getExpiryDate())) {
            databaseUser.setExpiryAt(adminUserAddDto.getExpiryDate());
            changesFound = true;
        }
        // status
        if (!Objects.equals(databaseUser.getStatus(), adminUserAddDto.getStatus())) {
            databaseUser.setStatus(adminUserAddDto.getStatus());
            changesFound = true;
        }
        // accept null payment status
        if (!Objects.equals(databaseUser.getPaymentStatus(), adminUserAddDto.getPaymentStatus())) {
            databaseUser.setPaymentStatus(adminUserAddDto.getPaymentStatus());
            changesFound = true;
        }
        if (!Objects.equals(databaseUser.getPaymentCustomerId(), adminUserAddDto.getPaymentCustomerId())) {
            databaseUser.setPaymentCustomerId(adminUserAddDto.getPaymentCustomerId());
            changesFound = true;
        }
        // email
        if (StringUtils.isNotBlank(adminUserAddDto.getEmail())
                && !Objects.equals(databaseUser.getEmail(), adminUserAddDto.getEmail())) {
            databaseUser.setEmail(adminUserAddDto.getEmail());
            changesFound = true;
        }
        // fullname
        if (StringUtils.isNotBlank(adminUserAddDto.getFullName())
                && !Objects.equals(databaseUser.getFullname(), adminUserAddDto.getFullName())) {
            databaseUser.setFullname(adminUserAddDto.getFullName());
            changesFound = true;
        }
        // overwrite status
        if (adminUserAddDto.isRequiresPasswordUpdateAtFirstLogin() && !databaseUser.requiresPasswordUpdate()) {
            databaseUser.setStatus(Status.REQUIRES_PASSWORD_UPDATE);
            changesFound = true;
        }

        if (!Objects.equals(databaseUser.getMaximumConcurrentSessions(), adminUserAddDto.getMaximumConcurrentSessions())) {
            databaseUser.setMaximumConcurrentSessions(adminUserAddDto.getMaximumConcurrentSessions());
            changesFound = true;
        }

        // user attributes
        MergeAttributesResult mergeResult = UserAttributesMerger.merge(databaseUser, adminUserAddDto.getAttributes(), databaseUser.getAttributes());
        if (mergeResult.isChangesFound()) {
            databaseUser.setAttributes(mergeResult.getAttributes());
            changesFound = true;
        }

        // roles
        if (CollectionUtils.isNotEmpty(adminUserAddDto.getRoles())
                && !roleService.equalsByRoleName(adminUserAddDto.getRoles(), databaseUser.getRoles())) {

            Set<String> roleNames = adminUserAddDto.getRoles();
            Set<Role> foundRolesByName = roleService.findAllByNames(roleNames);
            databaseUser.setRoles(foundRolesByName);

            changesFound = true;
        }
        return changesFound;
    }
    //-- end of admin edit user

    //-- bulk emails
    public ResponseDto<Object> sendBulkEmail(HttpServletRequest request, BulkEmailDto bulkEmailDto) {
        ResponseDto<Object> responseDto = new ResponseDto<>();

        // Same selection rule as bulkUpdate. The log line below runs before the empty check, so it
        // can report 0 users.
        List<User> foundUsers = getUsers(bulkEmailDto.getIds(), bulkEmailDto.isSelectAll());

        log.info("The email with [{}] subject will be sent to {} users.", bulkEmailDto.getSubject(), foundUsers.size());

        if (CollectionUtils.isEmpty(foundUsers)) {
            responseDto.addWarningMessage(internationalizationUtils.getMessage("bulk_operation.selected_users_not_found"));
        } else {
            // One request per user, each with a template model built from that user and the
            // current request. Subject, content and attachments are shared by all of them.
            List<EmailRequestDto> emails = new ArrayList<>(foundUsers.size());
            for (User user : foundUsers) {
                Map<String, Object> model = userEmailNotificationService.buildEmailContext(user, request);
                emails.add(new EmailRequestDto(user.getEmail(), model));
            }

            userEmailNotificationService.sendBulkEmail(emails, bulkEmailDto.getSubject(), bulkEmailDto.getContent(), bulkEmailDto.getAttachments());

            responseDto.addSuccessMessage(internationalizationUtils.getMessage("bulk_emails.successfully_sent"));

            log.info("The email with [{}] subject was successfully sent to {} users.", bulkEmailDto.getSubject(), foundUsers.size());
        }

        return responseDto;
    }

    /**
     * Two look-ahead periods each give a separate count. A zero period switches that count off,
     * leaving its keys out of the model.
     */
    public void notifyAdminAboutToAccountExpire(Period aboutToExpireFirstNotification, Period aboutToExpireLastNotification) {
        List<User> administrators = getAdministrators();

        // Without administrators, nothing is counted and nothing is sent.
        if (CollectionUtils.isEmpty(administrators)) {
            log.warn("No administrator was found in order to be notified about to expiry accounts.");
            return;
        }

        Map<String, Object> model = new HashMap<>();
        long firstNumberOfExpiredAccounts = 0;
        long lastNumberOfExpiredAccounts = 0;

        if (!aboutToExpireFirstNotification.isZero()) {
            // Counts accounts expiring exactly on that day, not within the window. With a period
            // of seven days, only users whose expiry date is seven days from today are counted.
            LocalDate expiryDate = LocalDate.now().plus(aboutToExpireFirstNotification);

            firstNumberOfExpiredAccounts = userRepository.countByExpiryAt(expiryDate);

            model.put("firstNotificationExpiryDate", expiryDate);
            model.put("firstNotificationNumberOfExpiredAccounts", firstNumberOfExpiredAccounts);

            log.info("There are {} user accounts which are about to expire at {} date.", firstNumberOfExpiredAccounts, expiryDate);
        }

        if (!aboutToExpireLastNotification.isZero()) {
            LocalDate expiryDate = LocalDate.now().plus(aboutToExpireLastNotification);

            lastNumberOfExpiredAccounts = userRepository.countByExpiryAt(expiryDate);

            model.put("lastNotificationExpiryDate", expiryDate);
            model.put("lastNotificationNumberOfExpiredAccounts", lastNumberOfExpiredAccounts);

            log.info("There are {} user accounts which are about to expire at {} date.", lastNumberOfExpiredAccounts, expiryDate);
        }

        // If both counts are zero, including when both periods are zero, no email is sent.
        if (firstNumberOfExpiredAccounts == 0 && lastNumberOfExpiredAccounts == 0) {
            log.info("No user account is about to expiry. No notification email will be sent.");
            return;
        }

        List<EmailRequestDto> emails = new ArrayList<>(administrators.size());

        for (User admin : administrators) {
            // Each admin's own context is built first and the shared counts are added on top, so a
            // shared key replaces a same-named context entry.
            Map<String, Object> adminModel = userEmailNotificationService.buildEmailContext(admin);
            adminModel.putAll(model);
            emails.add(new EmailRequestDto(admin.getEmail(), adminModel));
        }

        userEmailNotificationService.sendAccountsAboutToExpireNotification(emails);
    }

    @Transactional(readOnly = true)
    public List<User> findUsersWithMoreThanNPasswordHistories(long maximumNumberOfPasswordsToKeep) {
        return userRepository.findUsersWithMoreThanNPasswordHistories(maximumNumberOfPasswordsToKeep);
    }

    @Transactional(readOnly = true)
    public List<User> findAllUsersWithoutPasswordHistory() {
        return userRepository.findAllUsersWithowtPasswordHistory();
    }

    @Transactional(readOnly = true)
    public User findUserByAttributeNameAndAttributeValue(String attributeName, String attributeValue) {
        // Derived query: it matches a user that has an attribute with both the given name and the
        // given value.
        return userRepository.findByAttributes_NameAndAttributes_Value(attributeName, attributeValue);
    }

    @Transactional(readOnly = true)
    public User findUserByPaymentCustomerId(String customerId) {
        return userRepository.findByPaymentCustomerId(customerId);
    }

    /**
     * Constructor injection supplies the repository. The final field above is assigned only here.
     */
    public UserService(UserRepository userRepository) {
		this.userRepository = userRepository;
	}
}
