package com.soldetix.muse.idm.listener;

import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.PasswordHistoryService;
import com.soldetix.muse.idm.utils.BeanUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Keeps a copy of each user as loaded so that an update can tell whether the password changed. The
 * copies are held by this listener instance, one for each loaded user object.
 */
public class UserEntityListener {

  private final Map<User, User> previousUsers = Collections.synchronizedMap(new WeakHashMap<>());

  @PostLoad
  public void postLoad(final User user) {
    // A serialized deep copy, so later edits to the managed entity do not show up in the snapshot
    // used for comparison.
    previousUsers.put(user, (User) SerializationUtils.clone(user));
  }

  @PrePersist
  public void onPrePersist(final User user) {
    user.addNewPasswordHistory();
  }

  @PreUpdate
  public void onPreUpdate(final User user) {
    // previousUser is null when postLoad has not run for this user object.
    final User previousUser = previousUsers.get(user);
    if (previousUser != null && !Objects.equals(previousUser.getPassword(), user.getPassword())) {
      final PasswordHistoryService passwordHistoryService = getPasswordHistoryService();
      passwordHistoryService.addNewPasswordHistoryForUser(user);
    }
  }

  private PasswordHistoryService getPasswordHistoryService() {
    return BeanUtil.getBean(PasswordHistoryService.class);
  }
}
