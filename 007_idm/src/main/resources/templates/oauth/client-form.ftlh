<@input "oAuthClientDetailsDto.clientSecret" "Client secret" "password"/>
<#macro choices name options chosen>
<#list options as o><label><input type="checkbox" name="${name}" value="${o}"<#if chosen?seq_contains(o)> checked</#if>> ${o}</label></#list>
</#macro>
<p>Grant types <@choices "authorizedGrantTypes" availableAuthorizedGrantTypes oAuthClientDetailsDto.authorizedGrantTypes![]/></p>
<p>Scopes <@choices "scope" availableScopes oAuthClientDetailsDto.scope![]/></p>
<@errors "oAuthClientDetailsDto.clientId"/>
<p><label>Redirect URI <input type="text" name="registeredRedirectUri" value="${(oAuthClientDetailsDto.registeredRedirectUri![])?join(",")}"></label></p>
<@input "oAuthClientDetailsDto.accessTokenValiditySeconds" "Access token validity (s)"/>
<@input "oAuthClientDetailsDto.refreshTokenValiditySeconds" "Refresh token validity (s)"/>
<p><button type="submit">Save</button></p>
