<#include "/layout.ftlh">
<@page "OAuth clients">
<p><a href="<@spring.url '/oauth/clients/add-client'/>">Add client</a></p>
<table>
<tr><th>Client</th><th>Grant types</th><th>Scopes</th><th>Redirect URIs</th><th></th></tr>
<#list clients as c>
<tr><td><a href="<@spring.url '/oauth/clients/${c.clientId}'/>">${c.clientId}</a></td><td>${(c.authorizedGrantTypes![])?join(", ")}</td>
<td>${(c.scope![])?join(", ")}</td><td>${(c.registeredRedirectUri![])?join(", ")}</td>
<td><form method="post" action="<@spring.url '/oauth/clients/delete/${c.clientId}'/>"><@csrf/><button type="submit">Delete</button></form></td></tr>
</#list>
</table>
</@page>
