<#include "/layout.ftlh">
<@page "Licence">
<#if licenseError??><p class="error">${licenseError}</p></#if>
<#if missingLicense!false><p class="error">No valid licence key file is installed.</p></#if>
<form method="post" action="<@spring.url '/license/install'/>" enctype="multipart/form-data">
<input type="hidden" name="licensePage" value="true">
<p><label>Licence key file <input type="file" name="licenseFile"></label></p>
<p><button type="submit">Install</button></p>
</form>
</@page>
