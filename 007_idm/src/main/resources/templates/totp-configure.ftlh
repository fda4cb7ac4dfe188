<#include "/layout.ftlh">
<@page "Set up two-factor authentication">
<form method="post" action="<@spring.url '/totp-configure'/>">
<@csrf/>
<#include "/totp-secret.ftlh">
<p><button type="submit">Save</button></p>
</form>
</@page>
