/*
 * Delegates OAuth2 client storage to Spring's JdbcClientDetailsService, adding a not-found
 * exception on lookup and a combined update of details and secret. The class-level @Transactional
 * wraps every method, so the two writes of an update commit or roll back together.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.exceptions.DataNotFoundException;

import java.util.List;
import java.util.Optional;

import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OAuth2ClientDetailsServiceImpl implements OAuth2ClientDetailsService {

    @Override
    public List<ClientDetails> findAll() {
        return clientDetailsService.listClientDetails();
    }

    @Override
    public ClientDetails findClientById(String clientId) {
        ClientDetails foundClientById = clientDetailsService.loadClientByClientId(clientId);

        // A null lookup result becomes a DataNotFoundException that carries the requested id.
        return Optional.ofNullable(foundClientById)
                .orElseThrow(() -> new DataNotFoundException(clientId));
    }

    @Override
    public void addNewClient(ClientDetails baseClientDetails) {
        clientDetailsService.addClientDetails(baseClientDetails);
    }

    @Override
    public void updateExistingClient(ClientDetails baseClientDetails, boolean updateClientSecret) {
        // updateClientDetails leaves the stored secret as it is. The secret is written only by the
        // second call, and only when updateClientSecret is true.
        clientDetailsService.updateClientDetails(baseClientDetails);
        if (updateClientSecret) {
            clientDetailsService.updateClientSecret(baseClientDetails.getClientId(), baseClientDetails.getClientSecret());
        }
    }

    @Override
    public void deleteClientById(String clientId) {
        clientDetailsService.removeClientDetails(clientId);
    }

    public OAuth2ClientDetailsServiceImpl(JdbcClientDetailsService clientDetailsService) {
        this.clientDetailsService = clientDetailsService;
    }

    private final JdbcClientDetailsService clientDetailsService;
}
