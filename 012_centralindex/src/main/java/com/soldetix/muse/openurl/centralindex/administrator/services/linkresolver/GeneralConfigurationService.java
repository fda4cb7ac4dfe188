/*
 * Contract for saving the general link resolver configuration taken from a
 * GeneralConfigurationDTO; the call may throw any exception.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.GeneralConfigurationDTO;

import org.springframework.stereotype.Service;

@Service
public interface GeneralConfigurationService {

    void save(GeneralConfigurationDTO generalConfigurationDTO) throws Exception;

}
