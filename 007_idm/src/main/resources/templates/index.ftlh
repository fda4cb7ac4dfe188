<#include "/layout.ftlh">
<@page "Identity Management">
<p>Welcome. Use the links above.</p>
</@page>
