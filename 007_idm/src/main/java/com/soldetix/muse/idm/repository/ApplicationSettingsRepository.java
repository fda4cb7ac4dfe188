/*
 * Spring Data repository for ApplicationSettings rows; findByName gives the single setting with
 * that name, or null.
 */
package com.soldetix.muse.idm.repository;

import com.soldetix.muse.idm.entity.ApplicationSettings;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApplicationSettingsRepository extends JpaRepository<ApplicationSettings, Long> {

    ApplicationSettings findByName(String name);

}
