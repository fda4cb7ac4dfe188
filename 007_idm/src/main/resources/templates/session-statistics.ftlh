<#include "/layout.ftlh">
<@page "Session statistics">
<table>
<tr><th>Sessions</th><td>${sessionStatistics.totalNumberOfSessions}</td></tr>
<tr><th>User sessions</th><td>${sessionStatistics.numberOfUserSessions}</td></tr>
<tr><th>Anonymous sessions</th><td>${sessionStatistics.numberOfAnonymousSessions}</td></tr>
</table>
<h2>By user</h2>
<table><#list sessionStatistics.groupByPrincipalName![] as g><tr><td>${g.principalName!}</td><td>${g.count}</td></tr></#list></table>
</@page>
