/*
 * Spring Data repository for Attribute rows, adding a lookup of every attribute belonging to one
 * User.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AttributeRepository extends JpaRepository<Attribute, Long> {

    List<Attribute> findByUser(User user);
}
