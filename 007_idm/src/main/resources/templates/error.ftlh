<#include "/layout.ftlh">
<@page "Error">
<p>The request could not be completed.</p><#if licenseError??><p class="error">${licenseError}</p></#if>
</@page>
