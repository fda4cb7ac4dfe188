<#include "/layout.ftlh">
<@page "About">
<#if applicationInfo??><p>${applicationInfo.name} ${applicationInfo.version!} (${applicationInfo.buildDate!})</p></#if>
<#if licenseDto??>
<table>
<tr><th>Serial number</th><td>${licenseDto.serialNumber!}</td></tr>
<tr><th>Product</th><td>${licenseDto.productName!}</td></tr>
<tr><th>Valid</th><td>${licenseDto.validFromDate!} – ${licenseDto.validToDate!}</td></tr>
</table>
<pre>${licenseDto.agreement!}</pre>
</#if>
</@page>
