<#include "/layout.ftlh">
<@page "Confirmation">
<p>Done.</p>
</@page>
