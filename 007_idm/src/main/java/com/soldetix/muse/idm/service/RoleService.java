package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Roles;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.RoleMapper;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Role lookups. The default-role getters create a role that is not yet stored, so they never
 * return null.
 */
public interface RoleService {

	/**
	 * Save the role.
	 *
	 * @param role the role, not null.
	 * @return saved role.
	 */
	Role save(Role role);

	/**
	 * Retrieve default role for user.
	 * 
	 * @return default role for newly created user, not null.
	 */
	Role getUserRole();

	/**
	 * Create a set with default role for user.
	 *
	 * @return default role for newly created user, not null.
	 */
	Set<Role> getUserRoleAsSet();

	/**
	 * Retrieve default role for admin.
	 * 
	 * @return default role for newly created admin, not null.
	 */
	Role getAdminRole();

	/**
	 * Create a set with default role for admin.
	 *
	 * @return default role for newly created admin, not null.
	 */
	Set<Role> getAdminRoleAsSet();

	/**
	 * Create the set with USER and ADMIN roles.
	 *
	 * @return roles for administrator, not null.
	 */
	Set<Role> getUserAdminRoles();

	/**
	 * Retrieve role persisted in database based on given role value.
	 * 
	 * @param role role value, not null.
	 * @return role.
	 */
	Role getRole(Roles role);

	/**
	 * Find all persisted roles.
	 *
	 * @return all available roles.
	 */
	List<Role> findAll();

	/**
	 * Find all roles by given ids.
	 *
	 * @param roleIds role ids.
	 * @return roles for given ids.
	 */
	List<Role> findAllById(List<Integer> roleIds);

	/**
	 * Find all roles by given roles names.
	 *
	 * @param roleNames roles names.
	 * @return roles for given names.
	 */
	Set<Role> findAllByNames(Collection<String> roleNames);

	/**
	 * Get role associated with specific user.
	 *
	 * @param user the user, not null.
	 * @return found roles for user.
	 */
	Set<Role> findByUsers(User user);

	/**
	 * Get roles for role names.
	 *
	 * @param roleNames names of roles to retrieve.
	 * @return {@link Set} of {@link Role}.
	 */
	Set<Role> getRoles(Set<String> roleNames);

	/**
	 * Verify if user and assigned role names are the same.
	 *
	 * @param roleNames {@literal Set} of retrieved role names.
	 * @param userRoles assigned user roles to verify.
	 * @return True if the {@link User} properly assigned to the {@link Role}.
	 */
	default boolean equalsByRoleName(Set<String> roleNames, Set<Role> userRoles) {

		// Null on either side counts as not equal, even when both are null.
		if (Objects.isNull(roleNames) || Objects.isNull(userRoles)) {
			return false;
		}

		Set<String> userRoleNames = RoleMapper.mapToRoleNames(userRoles);

		// Sizes are compared first because containsAll alone would accept a subset. For example,
		// names {USER, ADMIN} against roles named USER and ADMIN match, but {USER} against both
		// fails here.
		if ((roleNames.size()) != (userRoleNames.size())) {
			return false;
		}

		return roleNames.containsAll(userRoleNames);
	}
}
