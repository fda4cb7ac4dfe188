/*
 * Reads and saves Role entities through RoleRepository and supplies default role sets. getRole
 * looks a role up by the name from the Roles value and, if it is absent, saves a new one with a
 * placeholder description. So the USER and ADMIN helpers create those roles on first use inside
 * the caller's transaction. getRoles resolves names to stored roles and falls back to a set
 * holding only the USER role.
 */
package com.soldetix.muse.idm.service;

import static com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyList;
import static com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptySet;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Roles;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.RoleRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@AllArgsConstructor
@Transactional
public class RoleServiceImpl implements RoleService {

	protected static final String CSV_SEPARATOR = ";";

	private final RoleRepository roleRepository;

	@Override
	public Role save(Role role) {
		Assert.notNull(role, "Null role not allowed.");
		return roleRepository.save(role);
	}

	@Override
	public Role getUserRole() {
		return getRole(Roles.USER);
	}

	@Override
	public Set<Role> getUserRoleAsSet() {
		Set<Role> userRole = new HashSet<>();
		userRole.add(getUserRole());
		return userRole;
	}

	@Override
	public Role getAdminRole() {
		return getRole(Roles.ADMIN);
	}

	@Override
	public Set<Role> getAdminRoleAsSet() {
		Set<Role> adminRole = new HashSet<>();
		adminRole.add(getAdminRole());
		return adminRole;
	}

	@Override
	public Set<Role> getUserAdminRoles() {
		Role adminRole = getAdminRole();
		Role userRole = getUserRole();

		Set<Role> userAdminRoles = new HashSet<>();
		userAdminRoles.add(userRole);
		userAdminRoles.add(adminRole);

		return userAdminRoles;
	}

	@Override
	public Role getRole(Roles role) {

		// search role
		Role userRole = roleRepository.findByName(role.getRoleName());

		// not found, create
		if (Objects.isNull(userRole)) {
			// The created role is saved at once, so later lookups by the same name find it instead
			// of creating a duplicate.
			userRole = save(Role.builder().name(role.getRoleName()).description("NO DESCRIPTION").build());
		}

		return userRole;
	}

	@Override
	public List<Role> findAll() {
		return roleRepository.findAll();
	}

	@Override
	public List<Role> findAllById(List<Integer> roleIds) {

		// Empty or null id lists skip the query and return an empty list that callers may still
		// add to.
		if (isNotEmpty(roleIds)) {
			return roleRepository.findAllById(roleIds);
		}

		return modifiableEmptyList();
	}

	@Override
	public Set<Role> findAllByNames(Collection<String> roleNames) {

		// Same guard as findAllById: no names means no query and a modifiable empty set.
		if (isNotEmpty(roleNames)) {
			return roleRepository.findAllByNameIn(roleNames);
		}

		return modifiableEmptySet();
	}

	@Override
	public Set<Role> findByUsers(User user) {
		Assert.notNull(user, "Null user not allowed.");

		return roleRepository.findByUsers(user);
	}

	@Override
	public Set<Role> getRoles(Set<String> roleNames) {

		// check default or null
		if (isEmpty(roleNames)) {
			// get default
			return getUserRoleAsSet();
		}

		// find all roles
		Set<Role> foundRoles = findAllByNames(roleNames);

		// found, return it
		if (isNotEmpty(foundRoles)) {
			// Only names that match stored roles come back; with {"USER","X"} and no role X, the
			// result holds just USER.
			return foundRoles;
		}

		// not found, return default
		return getUserRoleAsSet();
	}
}
