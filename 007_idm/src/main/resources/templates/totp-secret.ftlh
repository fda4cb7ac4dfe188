<#if secret??><p>Secret key for your authenticator app: <code>${secret}</code></p></#if>
<p><label>Code from the app <input type="text" name="password"></label></p>
<input type="hidden" name="secret" value="${secret!}">
