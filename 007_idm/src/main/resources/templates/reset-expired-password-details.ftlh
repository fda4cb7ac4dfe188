<#include "/layout.ftlh">
<@page "Password changed">
<p>Your password was changed. <a href="<@spring.url '/login'/>">Sign in</a></p>
</@page>
