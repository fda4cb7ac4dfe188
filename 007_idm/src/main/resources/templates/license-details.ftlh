<#include "/layout.ftlh">
<@page "Licence">
<p>The licence key file was installed.</p>
</@page>
