<#include "/layout.ftlh">
<@page "Login history">
<form method="get" action="<@spring.url '/login-history'/>">
<@input "loginHistorySearchDto.userEmail" "User"/>
<p><button type="submit">Search</button> <a href="<@spring.url '/login-history/reset-search'/>">Reset</a> · <a href="<@spring.url '/login-history-statistics'/>">Statistics</a></p>
</form>
<#if dataFound>
<table>
<tr><th>User</th><th>Time</th><th>IP</th><th>Status</th><th>User agent</th></tr>
<#list objects.data.content as h>
<tr><td>${(h.user.email)!}</td><td>${h.lastLogin?string}</td><td>${h.ip!}</td><td>${h.status}</td><td>${h.userAgent!}</td></tr>
</#list>
</table>
<@pagination/>
<#else><p>No login found.</p></#if>
</@page>
