<#include "/layout.ftlh">
<@page "Two-factor authentication">
<p>Two-factor authentication is set up. <a href="<@spring.url '/'/>">Continue</a></p>
</@page>
