/*
 * Spring Data repository for Role rows by Integer id. It finds one role by name, the roles held by
 * a user, or all roles whose names are in a collection.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.User;

import java.util.Collection;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends JpaRepository<Role, Integer> {

    Role findByName(String name);

    Set<Role> findByUsers(User user);

    Set<Role> findAllByNameIn(Collection<String> names);

}
