<@input "oAuthClientDetailsDto.clientSecret" "Client secret" "password"/>
<p><label>Grant types <@spring.formCheckboxes "oAuthClientDetailsDto.authorizedGrantTypes" availableAuthorizedGrantTypes " "/></label></p>
<p><label>Scopes <@spring.formCheckboxes "oAuthClientDetailsDto.scope" availableScopes " "/></label></p>
<p><label>Redirect URI <input type="text" name="registeredRedirectUri" value="${(oAuthClientDetailsDto.registeredRedirectUri![])?join(",")}"></label></p>
<@input "oAuthClientDetailsDto.accessTokenValiditySeconds" "Access token validity (s)"/>
<@input "oAuthClientDetailsDto.refreshTokenValiditySeconds" "Refresh token validity (s)"/>
<p><button type="submit">Save</button></p>
