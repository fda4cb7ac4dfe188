/*
 * A form-backed OAuth2 client registration with Bean Validation rules on each field. It can start
 * empty, or be filled from a ClientDetails, copying the id, secret, redirect URIs, scopes, grant
 * types and token lifetimes.
 */
package com.soldetix.muse.idm.dto;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.oauth2.provider.ClientDetails;

@Data
@NoArgsConstructor
public class OAuthClientDetailsDto {

  @NotBlank
  private String clientId;

  @NotBlank
  private String clientSecret;

  @NotEmpty
  private Set<String> registeredRedirectUri;

  @NotEmpty
  private Set<String> scope;

  @NotEmpty
  private Set<String> authorizedGrantTypes;

  @Min(value = 1L)
  private int accessTokenValiditySeconds;

  @Min(value = 1L)
  private int refreshTokenValiditySeconds;

  public OAuthClientDetailsDto(ClientDetails clientDetails) {
    this.clientId = clientDetails.getClientId();
    this.clientSecret = clientDetails.getClientSecret();

    // Each set is copied into a new HashSet, so later edits to this DTO's sets leave the source
    // ClientDetails untouched.
    this.registeredRedirectUri = new HashSet<>(clientDetails.getRegisteredRedirectUri());
    this.scope = new HashSet<>(clientDetails.getScope());
    this.authorizedGrantTypes = new HashSet<>(clientDetails.getAuthorizedGrantTypes());

    Integer accessValidity = clientDetails.getAccessTokenValiditySeconds();
    Integer refreshValidity = clientDetails.getRefreshTokenValiditySeconds();
    // A null lifetime becomes 0, which fails the @Min(1) rule if this object is validated; for
    // example, a client without an access token validity gives accessTokenValiditySeconds = 0.
    this.accessTokenValiditySeconds = accessValidity != null ? accessValidity : 0;
    this.refreshTokenValiditySeconds = refreshValidity != null ? refreshValidity : 0;
  }
}
