/*
 * Spring Data repository for Token entities keyed by UUID, with only inherited CRUD.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.Token;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TokenRepository extends JpaRepository<Token, UUID> {
}
