<#include "/layout.ftlh">
<@page "User statistics">
<table>
<tr><th>Accounts</th><td>${userStatistics.numberOfAccounts}</td></tr>
<tr><th>Expired</th><td>${userStatistics.numberOfExpiredAccounts}</td></tr>
<tr><th>Locked</th><td>${userStatistics.numberOfLockedAccounts}</td></tr>
<tr><th>Disabled</th><td>${userStatistics.numberOfDisabledAccounts}</td></tr>
<tr><th>Administrators</th><td>${userStatistics.numberOfAdminAccounts}</td></tr>
<tr><th>Users</th><td>${userStatistics.numberOfUserAccounts}</td></tr>
</table>
<h2>By status</h2>
<table><#list userStatistics.groupByStatus![] as g><tr><td>${g.status!}</td><td>${g.count}</td></tr></#list></table>
</@page>
