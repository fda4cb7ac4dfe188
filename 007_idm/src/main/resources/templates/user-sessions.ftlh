<#include "/layout.ftlh">
<@page "Sessions of ${user.email}">
<form method="post" action="<@spring.url '/users/${userId}/sessions/logout'/>">
<@csrf/>
<#include "/session-table.ftlh">
<p><button type="submit">Sign out the selected</button></p>
</form>
</@page>
