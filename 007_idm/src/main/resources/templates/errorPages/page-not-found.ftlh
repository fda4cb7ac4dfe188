<#include "/layout.ftlh">
<@page "Page not found">
<p>The page does not exist.</p>
</@page>
