/*
 * Spring Data repository for TOTPBackupCode rows, listing every backup code stored for one User.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.TOTPBackupCode;
import com.soldetix.muse.idm.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TOTPBackupCodeRepository extends JpaRepository<TOTPBackupCode, Long>{

    List<TOTPBackupCode> findByUser(User user);

}
