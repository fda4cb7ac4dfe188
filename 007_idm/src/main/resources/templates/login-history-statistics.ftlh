<#include "/layout.ftlh">
<@page "Login statistics">
<table>
<tr><th>Logins</th><td>${loginHistoryStatistics.numberOfLogins}</td></tr>
<tr><th>Successful</th><td>${loginHistoryStatistics.totalNumberOfSuccessLogins}</td></tr>
<tr><th>Failed</th><td>${loginHistoryStatistics.totalNumberOfFailedLogins}</td></tr>
</table>
<h2>By IP</h2>
<table><#list loginHistoryStatistics.groupByIp![] as g><tr><td>${g.ip!}</td><td>${g.count}</td></tr></#list></table>
</@page>
