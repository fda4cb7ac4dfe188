<#include "/layout.ftlh">
<@page "Access denied">
<p>You may not open this page.</p>
</@page>
