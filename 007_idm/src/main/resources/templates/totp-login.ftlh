<#include "/layout.ftlh">
<@page "Two-factor authentication">
<form method="post" action="<@spring.url '/totp-login'/>">
<@csrf/>
<#if useBackupCode!false>
<p><label>Backup code <input type="text" name="password" autofocus></label></p>
<input type="hidden" name="useBackupCode" value="true">
<p><a href="<@spring.url '/totp-login'/>">Use the authenticator app</a></p>
<#else>
<p><label>Authentication code <input type="text" name="password" autofocus></label></p>
<p><a href="<@spring.url '/totp-login?useBackupCode=true'/>">Use a backup code</a></p>
</#if>
<p><button type="submit">Verify</button></p>
</form>
<form method="post" action="<@spring.url '/totp-logout'/>"><@csrf/><button type="submit">Cancel</button></form>
</@page>
