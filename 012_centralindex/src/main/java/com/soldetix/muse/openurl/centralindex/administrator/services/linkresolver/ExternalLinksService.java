/*
 * Contract for link resolver external providers: reading one by name, saving or deleting it, and
 * setting the global provider-display value.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.ExternalLinksDTO;

import org.springframework.stereotype.Service;

@Service
public interface ExternalLinksService {

    void updateProviderDisplay(String providerDisplay) throws Exception;

    ExternalLinksDTO getExternalLink(String externalLinkName);

    void save(ExternalLinksDTO externalLinksDTO) throws Exception;

    void delete(String linkName) throws Exception;
}
