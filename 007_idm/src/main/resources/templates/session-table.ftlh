<table>
<tr><th></th><th>Session</th><th>IP</th><th>User agent</th><th>Last access</th></tr>
<#list userSessions as s>
<tr><td><input type="checkbox" name="ids" value="${s.id}"></td><td>${s.id}<#if s.currentSession> (this session)</#if></td>
<td>${s.userIp!}</td><td>${s.userAgent!}</td><td>${(s.lastAccessedTime?string)!}</td></tr>
</#list>
</table>
