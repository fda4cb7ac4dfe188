/*
 * Converts between the OAuth client DTO and Spring Security's ClientDetails, and builds a starting
 * DTO with a random secret and one-hour token lifetimes. The DTO to ClientDetails direction copies
 * fields one by one into a BaseClientDetails, while the reverse direction relies on the DTO's
 * constructor that takes a ClientDetails.
 */
package com.soldetix.muse.idm.mapper;

import com.soldetix.muse.idm.dto.OAuthClientDetailsDto;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;

public final class OAuthClientDetailsMapper {

  /**
   * Only the client id, secret, redirect URIs, scope, grant types and the two validity periods are
   * set; any other BaseClientDetails fields stay at their defaults.
   */
  public static ClientDetails toClientDetails(final OAuthClientDetailsDto oAuthClientDetailsDto) {
    final BaseClientDetails baseClientDetails = new BaseClientDetails();
    baseClientDetails.setClientId(oAuthClientDetailsDto.getClientId());
    baseClientDetails.setClientSecret(oAuthClientDetailsDto.getClientSecret());
    baseClientDetails.setRegisteredRedirectUri(oAuthClientDetailsDto.getRegisteredRedirectUri());
    baseClientDetails.setScope(oAuthClientDetailsDto.getScope());
    baseClientDetails.setAuthorizedGrantTypes(oAuthClientDetailsDto.getAuthorizedGrantTypes());
    baseClientDetails.setAccessTokenValiditySeconds(oAuthClientDetailsDto.getAccessTokenValiditySeconds());
    baseClientDetails.setRefreshTokenValiditySeconds(oAuthClientDetailsDto.getRefreshTokenValiditySeconds());

    return baseClientDetails;
  }

  public static OAuthClientDetailsDto toClientDetailsDto(final ClientDetails clientDetails) {
    return new OAuthClientDetailsDto(clientDetails);
  }

  public static List<OAuthClientDetailsDto> toClientDetailsDto(final List<ClientDetails> clientDetails) {
    // A null or empty input returns the project utility's empty list at once, so the stream never
    // runs on null.
    if (CollectionUtils.isEmpty(clientDetails)) {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyList();
    }

    return clientDetails.stream().map(OAuthClientDetailsDto::new).collect(Collectors.toList());
  }

  /**
   * Client id, redirect URIs, scope and grant types are left unset on the returned DTO.
   */
  public static OAuthClientDetailsDto getClientDetails() {
    final OAuthClientDetailsDto oAuthClientDetailsDto = new OAuthClientDetailsDto();
    // The secret is a random UUID string, 36 characters including hyphens.
    oAuthClientDetailsDto.setClientSecret(UUID.randomUUID().toString());
    // 3600 seconds is one hour, used for both access and refresh tokens.
    oAuthClientDetailsDto.setAccessTokenValiditySeconds(3600);
    oAuthClientDetailsDto.setRefreshTokenValiditySeconds(3600);
    return oAuthClientDetailsDto;
  }

  /**
   * Throwing here blocks instances even when the constructor is reached through reflection.
   */
  private OAuthClientDetailsMapper() {
    throw new IllegalStateException();
  }
}
