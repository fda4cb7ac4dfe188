<#include "/layout.ftlh">
<@page "Sessions">
<form method="get" action="<@spring.url '/sessions'/>">
<@input "sessionSearchDto.principalName" "User"/>
<p><button type="submit">Search</button> <a href="<@spring.url '/sessions/reset-search'/>">Reset</a> · <a href="<@spring.url '/session-statistics'/>">Statistics</a></p>
</form>
<#if dataFound>
<table>
<tr><th>Session</th><th>User</th><th>IP</th><th>User agent</th><th>Last access</th></tr>
<#list objects.list as s>
<tr><td>${s.id}</td><td>${s.principalName!}</td><td>${s.userIp!}</td><td>${s.userAgent!}</td><td>${s.lastAccessedTime?string}</td></tr>
</#list>
</table>
<@pagination/>
<#else><p>No session found.</p></#if>
</@page>
