<#include "/layout.ftlh">
<@page "Welcome">
<p>Your e-mail address is validated.</p><p><a href="<@spring.url '/login'/>">Sign in</a></p>
</@page>
