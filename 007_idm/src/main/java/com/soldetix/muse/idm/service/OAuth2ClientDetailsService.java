/*
 * Declares create, read, update and delete for stored OAuth2 clients. In updateExistingClient the
 * boolean decides whether the client secret is rewritten along with the other details.
 */
package com.soldetix.muse.idm.service;

import java.util.List;

import org.springframework.security.oauth2.provider.ClientDetails;

public interface OAuth2ClientDetailsService {

    /**
     * Find all OAuth2 client details.
     */
    List<ClientDetails> findAll();

    /**
     * Find OAuth2 client details by client id.
     */
    ClientDetails findClientById(String clientId);

    /**
     * Add new OAuth2 client details.
     */
    void addNewClient(ClientDetails clientDetailsDtoConverter);

    /**
     * Update existing OAuth2 client details.
     */
    void updateExistingClient(ClientDetails clientDetailsDtoConverter, boolean isUpdateClientDetails);

    /**
     * Delete OAuth2 client details by client id.
     */
    void deleteClientById(String clientId);

}
