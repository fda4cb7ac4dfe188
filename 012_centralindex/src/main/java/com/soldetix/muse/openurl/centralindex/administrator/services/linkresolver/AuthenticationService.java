/*
 * Contract for writing the link resolver and administrator authentication settings to their
 * properties file in a single call.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.AuthenticationDTO;

import org.springframework.stereotype.Service;

@Service
public interface AuthenticationService {

    void save(AuthenticationDTO authenticationDTO) throws Exception;
}
