<#include "/layout.ftlh">
<@page "Add OAuth client">
<form method="post" action="<@spring.url '/oauth/clients/add-client'/>">
<@csrf/>
<@input "oAuthClientDetailsDto.clientId" "Client id"/>
<#include "/oauth/client-form.ftlh">
</form>
</@page>
