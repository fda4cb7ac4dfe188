<#include "/layout.ftlh">
<@page "My sessions">
<form method="post" action="<@spring.url '/my-sessions/logout'/>">
<@csrf/>
<#include "/session-table.ftlh">
<p><button type="submit">Sign out the selected</button></p>
</form>
</@page>
