/*
 * Converts collections of Role entities into DTOs, role names or Spring Security authorities. Each
 * method drops null roles and collects into a set, so roles that map to equal results collapse
 * into one entry. A null or empty input gives an empty set, except for authorities, which fall
 * back to a default role.
 */
package com.soldetix.muse.idm.mapper;

import com.soldetix.muse.idm.dto.RoleDto;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Roles;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class RoleMapper {

  public static Set<RoleDto> mapToDto(final Collection<Role> roles) {
    if (CollectionUtils.isNotEmpty(roles)) {
      return roles.stream()
          .filter(Objects::nonNull)
          .map(RoleDto::new)
          .collect(Collectors.toSet());
    } else {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptySet();
    }
  }

  public static Set<String> mapToRoleNames(final Collection<Role> roles) {
    if (CollectionUtils.isNotEmpty(roles)) {
      return roles.stream()
          .filter(Objects::nonNull)
          .map(Role::getName)
          .collect(Collectors.toSet());
    } else {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptySet();
    }
  }

  public static Collection<GrantedAuthority> mapToAuthorities(final Collection<Role> roles) {
    if (CollectionUtils.isNotEmpty(roles)) {
      return roles.stream()
          .filter(Objects::nonNull)
          .map(Role::getName)
          .map(SimpleGrantedAuthority::new)
          .collect(Collectors.toSet());
    } else {
      // A null or empty collection yields one authority for Roles.USER in a fixed-size
      // Arrays.asList list; a collection holding only nulls gives an empty set instead.
      return Arrays.asList(new SimpleGrantedAuthority(Roles.USER.getRoleName()));
    }
  }

  private RoleMapper() {
    throw new IllegalStateException();
  }
}
