<#include "/layout.ftlh">
<@page "Reset two-factor authentication">
<form method="post" action="<@spring.url '/totp/reset'/>">
<@csrf/>
<#include "/totp-secret.ftlh">
<p><label>Account password <input type="password" name="userPassword"></label></p>
<p><button type="submit">Save</button></p>
</form>
</@page>
