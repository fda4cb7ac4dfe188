<#include "/layout.ftlh">
<@page "Remember-me tokens of ${user.email}">
<form method="post" action="<@spring.url '/users/${userId}/remember-me-tokens/delete'/>">
<@csrf/>
<table>
<tr><th></th><th>Series</th><th>Last used</th><th>IP</th><th>User agent</th></tr>
<#list tokens as t>
<tr><td><input type="checkbox" name="ids" value="${t.series}"></td><td>${t.series}</td><td>${t.last_used?string}</td><td>${t.userIP!}</td><td>${t.userAgent!}</td></tr>
</#list>
</table>
<p><button type="submit">Delete the selected</button></p>
</form>
</@page>
