<#include "/layout.ftlh">
<@page "Two-factor authentication settings">
<form method="post" action="<@spring.url '/totp-admin'/>">
<@csrf/>
<#list ["DISABLED", "ENABLED", "ENFORCED"] as s>
<label><input type="radio" name="totpState" value="${s}"<#if (totpState!"") == s> checked</#if>> ${s}</label>
</#list>
<p><button type="submit">Save</button></p>
</form>
</@page>
