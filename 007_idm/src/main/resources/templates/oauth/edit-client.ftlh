<#include "/layout.ftlh">
<@page "OAuth client ${oAuthClientDetailsDto.clientId}">
<form method="post" action="<@spring.url '/oauth/clients/${oAuthClientDetailsDto.clientId}'/>">
<@csrf/>
<input type="hidden" name="clientId" value="${oAuthClientDetailsDto.clientId}">
<p><label><input type="checkbox" name="updateClientSecret" value="true"> Change the secret</label></p>
<#include "/oauth/client-form.ftlh">
</form>
</@page>
