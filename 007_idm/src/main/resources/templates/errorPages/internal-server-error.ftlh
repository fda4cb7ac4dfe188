<#include "/layout.ftlh">
<@page "Error">
<p>An internal error occurred.</p>
</@page>
