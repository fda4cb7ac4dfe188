<#include "/layout.ftlh">
<@page "Two-factor authentication">
<#if successMessage??><p class="success">${successMessage}</p></#if>
<#if hasBackupCodes!false><p>Backup codes:</p><ul><#list backupCodes![] as c><li>${c}</li></#list></ul></#if>
<p><a href="<@spring.url '/totp/add'/>">Set up</a> · <a href="<@spring.url '/totp/reset'/>">Reset</a></p>
</@page>
